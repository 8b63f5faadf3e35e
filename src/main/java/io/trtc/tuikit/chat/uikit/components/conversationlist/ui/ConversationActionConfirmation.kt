/*
 * Wraps the delete and clear-history actions so that running them first asks for confirmation,
 * while every other action passes through unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.ui

import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationActionIDs
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomAction

internal fun List<ConversationCustomAction>.withDestructiveActionConfirmation(
    onConfirmationRequested: (String, () -> Unit) -> Unit,
): List<ConversationCustomAction> {
    return map { action ->
        when {
            action.ID != ConversationActionIDs.DELETE &&
                action.ID != ConversationActionIDs.CLEAR_HISTORY -> action
            else -> action.copy(action = { conversation ->
                onConfirmationRequested(action.ID) {
                    action.action(conversation)
                }
            })
        }
    }
}
