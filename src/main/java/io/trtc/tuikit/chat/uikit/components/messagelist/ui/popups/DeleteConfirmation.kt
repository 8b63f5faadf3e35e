package io.trtc.tuikit.chat.uikit.components.messagelist.ui.popups

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.model.MessageCustomAction

/**
 * Puts a confirmation in front of the destructive actions: their click asks [onDeleteRequested],
 * which runs the original action once the user confirms.
 */
internal fun withDeleteConfirmation(
    actions: List<MessageCustomAction>,
    onDeleteRequested: (MessageInfo, () -> Unit) -> Unit,
): List<MessageCustomAction> = actions.map { action ->
    if (!action.isDestructive) {
        action
    } else {
        action.copy(onClick = { message -> onDeleteRequested(message) { action.onClick(message) } })
    }
}
