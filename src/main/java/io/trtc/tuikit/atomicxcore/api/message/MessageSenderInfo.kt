package io.trtc.tuikit.atomicxcore.api.message

/** Who sent a message, with the names the sender is shown under. */
data class MessageSenderInfo(
    var userID: String = "",
    var nickname: String? = null,
    var avatarURL: String? = null,
    var friendRemark: String? = null,
    var nameCard: String? = null
)
