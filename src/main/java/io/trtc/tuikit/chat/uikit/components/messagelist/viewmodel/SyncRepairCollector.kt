/*
 * Passes every emitted message list to the view model, which decides whether a sync repair needs
 * scheduling.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.flow.FlowCollector

internal class SyncRepairCollector(
  private val viewModel: MessageListViewModel,
) : FlowCollector<List<MessageInfo>> {
  override suspend fun emit(value: List<MessageInfo>) {
    viewModel.scheduleSyncRepairIfNeeded(value)
  }
}
