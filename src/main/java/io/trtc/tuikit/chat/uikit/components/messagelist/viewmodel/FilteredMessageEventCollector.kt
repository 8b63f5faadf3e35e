/*
 * Passes a message event downstream only when its message is not a typing notice and no sync
 * repair is under way.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import io.trtc.tuikit.chat.uikit.components.messagelist.typing.TypingMessageProtocol

import kotlinx.coroutines.flow.FlowCollector

class FilteredMessageEventCollector<T>(
    private val downstream: FlowCollector<T>,
    private val viewModel: MessageListViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val event = value as MessageEvent
        val message = when (event) {
                    is MessageEvent.OnReceiveNewMessage -> event.message
                }
        if (TypingMessageProtocol.isTypingMessage(message)) {
            return
        }
        // While a sync repair reloads the window, incoming events are dropped rather than queued,
        // so none are replayed afterwards.
        if (viewModel.holdingDirtyMessageList.value) {
            return
        }
        downstream.emit(value)
    }
}
