package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.login.UserProfile

/** One reaction on a message: how many gave it, whether the user did, and some of those who did. */
data class MessageReaction(
    val reactionID: String,
    var totalUserCount: Int = 0,
    var reactedByMyself: Boolean = false,
    var partialUserList: List<UserProfile> = emptyList()
)
