package io.trtc.tuikit.atomicxcore.api.message

/** How a message is sent: mentions, read receipt, extensions, offline push, quote, online-only, realtime. */
data class SendMessageOption(
    val atUserList: List<String>? = null,
    val needReadReceipt: Boolean = false,
    val isExtensionEnabled: Boolean = false,
    val offlinePushInfo: OfflinePushInfo? = null,
    val quotedMessage: MessageInfo? = null,
    val onlineUserOnly: Boolean = false,
    val isRealtimeMessage: Boolean = false
)
