/*
 * Keeps the input view's draft in step with the view model's conversation info by handing each
 * emitted value to a renderer.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.MessageInputViewModel
import kotlinx.coroutines.flow.collectLatest

internal class ConversationDraftObserver(
    private val newViewModel: MessageInputViewModel,
    private val view: MessageInputView,
) {
    suspend operator fun invoke() {
        // collectLatest cancels a render still running when newer info arrives, and each value
        // gets a fresh renderer.
        newViewModel.conversationInfo.collectLatest { info -> ConversationDraftRenderer(view)(info) }
    }
}
