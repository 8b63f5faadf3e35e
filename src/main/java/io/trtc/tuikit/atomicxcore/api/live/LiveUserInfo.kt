/*
 * Mutable user record whose fields default to empty strings or zero.
 */
package io.trtc.tuikit.atomicxcore.api.live

data class LiveUserInfo(
    var userID: String = "",
    var userName: String = "",
    var avatarURL: String = "",
    var level: Int = 0
)
