/*
 * Defines the string keys that name the login module's engine calls and its engine events, so the
 * call and subscribe sites share them.
 */
package io.trtc.tuikit.atomicxcore.impl.login

internal const val kLogin = "LoginModule.login"

internal const val kLogout = "LoginModule.logout"

internal const val kSetSelfInfo = "LoginModule.setSelfInfo"

internal const val kOnLoginStateChanged = "LoginModule.onLoginStateChanged"

internal const val kOnKickedOffline = "LoginModule.onKickedOffline"

internal const val kOnUserSigExpired = "LoginModule.onUserSigExpired"
