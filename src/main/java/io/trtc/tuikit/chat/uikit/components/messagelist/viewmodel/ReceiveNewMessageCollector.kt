/*
 * Clears the view model's locate-message target whenever a new message arrives; every other
 * message event is ignored.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveNewMessageCollector(
  private val viewModel: MessageListViewModel,
) : FlowCollector<MessageEvent> {
  override suspend fun emit(value: MessageEvent) {
    if (value is MessageEvent.OnReceiveNewMessage) {
      viewModel.setLocateMessage(null)
    }
  }
}
