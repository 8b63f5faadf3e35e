/*
 * Feeds each state emitted by a chatbot controller to a collector that refreshes the input view's
 * send button.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotConversationController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the state of a [ChatbotConversationController] into the input view.
 */
internal class ChatbotStateObserver(
    private val controller: ChatbotConversationController,
    private val view: MessageInputView,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // collectLatest cancels a still-running handler when a newer state arrives, and this call
        // stays suspended while collection continues.
        controller.state.collectLatest(ChatbotStateCollector(view)::invoke)
    }
}
