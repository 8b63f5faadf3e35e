/*
 * Deletes selected messages only from view by adding their IDs to the view model's hidden set;
 * nothing is removed from storage here.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class DeleteSelectedMessagesTask(
  private val viewModel: MessageListViewModel,
  private val selected: List<MessageInfo>,
) {
  fun execute() {
    // Hide the deleted messages locally.
    viewModel.hiddenMessageIds.value =
      viewModel.hiddenMessageIds.value + selected.map { it.msgID }
  }
}
