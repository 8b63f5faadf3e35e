/*
 * Forwards each emitted message list to the view model, which syncs its pending auxiliary-text
 * processing against the current messages.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.flow.FlowCollector

internal class AuxiliaryTextSyncCollector(
  private val viewModel: MessageListViewModel,
) : FlowCollector<List<MessageInfo>> {
  override suspend fun emit(value: List<MessageInfo>) {
    viewModel.syncPendingAuxiliaryTextProcessing(value)
  }
}
