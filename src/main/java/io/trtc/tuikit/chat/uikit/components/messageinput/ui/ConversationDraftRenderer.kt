/*
 * Hands a conversation's draft to the input view.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo

internal class ConversationDraftRenderer(private val view: MessageInputView) {
    suspend operator fun invoke(info: ConversationInfo?) {
        // A null info gives a null draft, which the view receives as is.
        view.handleIncomingDraft(info?.draft)
    }
}
