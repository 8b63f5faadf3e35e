/*
 * Starts voice-to-text conversion for one message through a store built from that message; the
 * outcome goes to a handler that updates view model state for msgId.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class ConvertVoiceToTextTask(
  private val viewModel: MessageListViewModel,
  private val message: MessageInfo,
  private val msgId: String,
) {
  fun execute() {
    MessageActionStore.create(message)
      .convertVoiceToText(
        "",
        ConvertVoiceToTextHandler(
          viewModel = viewModel,
          msgId = msgId,
        ),
      )
  }
}
