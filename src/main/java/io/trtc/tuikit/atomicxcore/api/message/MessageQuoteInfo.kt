package io.trtc.tuikit.atomicxcore.api.message

/** The message a message quotes: its identity and, once found, its sender and content. */
data class MessageQuoteInfo(
    val msgID: String = "",
    val timestamp: Long = 0,
    val sequence: Long = 0,
    val status: MessageStatus = MessageStatus.SEND_SUCCESS,
    val from: MessageSenderInfo? = null,
    val messageType: MessageType = MessageType.UNKNOWN,
    val messagePayload: MessagePayload? = null
)
