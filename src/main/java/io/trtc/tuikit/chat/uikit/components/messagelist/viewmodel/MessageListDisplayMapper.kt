package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/**
 * Pure display mapper for MessageList components.
 *
 * Optionally reverses the source order, drops messages without an ID or rejected by
 * [shouldDisplayMessage], and keeps only the first message for each ID.
 */
class MessageListDisplayMapper(
    private val reverseSource: Boolean = true,
    private val shouldDisplayMessage: (MessageInfo) -> Boolean = { true }
) {
    fun map(source: List<MessageInfo>): List<MessageInfo> {
        // asReversed gives a reversed view of the list rather than a copy, and the sequence below
        // reads it lazily.
        val orderedSource = if (reverseSource) source.asReversed() else source
        // distinctBy runs after both filters and keeps the first survivor in this order; reversed,
        // [A1, B, A2] maps to [A2, B].
        return orderedSource.asSequence()
            .filter { !it.msgID.isNullOrEmpty() }
            .filter(shouldDisplayMessage)
            .distinctBy { it.msgID }
            .toList()
    }
}
