package io.trtc.tuikit.atomicxcore.api.message

/** Read receipt of a message: read by the peer (one-to-one), or read and unread counts (group). */
data class MessageReceipt(
    val isPeerRead: Boolean = false,
    val readCount: Int = 0,
    val unreadCount: Int = 0
)
