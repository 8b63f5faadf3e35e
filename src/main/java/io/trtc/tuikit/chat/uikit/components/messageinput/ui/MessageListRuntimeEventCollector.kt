/*
 * Routes message list runtime events, given as maps, to the input view. The mention controller
 * gets first refusal, blank-area taps collapse the panel, and quote events go to the quote
 * handler.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.state.PanelEvent
import kotlinx.coroutines.flow.FlowCollector

class MessageListRuntimeEventCollector<T>(
    private val view: MessageInputView,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // A value that is not a Map fails this cast and throws.
        val map = value as Map<String, Any?>
        // A true result means the mention controller consumed the event, so neither check below
        // runs.
        if (view.mentionController.handleMessageListEvent(map)) return
        val source = map["source"] as? String
        val event = map["event"] as? String
        if (source == "MessageList" && event == "onBlankAreaClick") {
            view.coordinator.dispatch(PanelEvent.RequestCollapse)
        }
        if (source == "MessageList" && event == "onQuoteMessage") view.handleQuoteMessageEvent(map)
    }
}
