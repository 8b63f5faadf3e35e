package io.trtc.tuikit.atomicxcore.api.message

/**
 * How to load a page: from the cursor message (none: the latest) in the given direction,
 * pageCount messages, optionally only of the given types.
 */
data class MessageLoadOption(
    var messageListType: MessageListType = MessageListType.HISTORY,
    var direction: MessageLoadDirection = MessageLoadDirection.OLDER,
    var pageCount: Int = 20,
    var cursor: MessageInfo? = null,
    var messageTypeList: List<MessageType> = emptyList()
)
