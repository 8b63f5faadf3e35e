/*
 * Shows the reaction emoji picker for a message; a null message shows nothing.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions.ReactionEmojiPickerDialog

internal fun MessageListView.showEmojiPicker(info: MessageInfo?) {
    val item = info ?: return
    ReactionEmojiPickerDialog(context, item, viewModel).apply {
        // Dismissal by any means resets the view model's picker state.
        setOnDismissListener { viewModel.clearEmojiPicker() }
        show()
    }
}
