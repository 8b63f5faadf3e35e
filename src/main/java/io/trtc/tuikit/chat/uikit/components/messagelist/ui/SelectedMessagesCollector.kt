/*
 * Shows the size of each selected message set in the selection controller and rebinds all rows
 * with notifyDataSetChanged.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class SelectedMessagesCollector(
    private val view: MessageListView,
) : suspend (Set<MessageInfo>) -> Unit {
    override suspend fun invoke(value: Set<MessageInfo>) {
        view.selectionController.updateSelectedCount(value.size)
        view.adapter.notifyDataSetChanged()
    }
}
