package io.trtc.tuikit.atomicxcore.api.login

/** Hears the session end from outside: another device took the account, or the signature expired. */
open class LoginListener {
    open fun onKickedOffline() {}

    open fun onLoginExpired() {}
}
