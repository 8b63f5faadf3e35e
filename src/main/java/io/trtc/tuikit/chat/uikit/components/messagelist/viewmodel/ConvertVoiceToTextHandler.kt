/*
 * Receives the outcome of a voice-to-text conversion for one message ID; success is handed to the
 * view model, while failure removes the ID from both the pending-success and processing sets and
 * warns the user.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.ContextProvider
import io.trtc.tuikit.chat.uikit.R

class ConvertVoiceToTextHandler(
  private val viewModel: MessageListViewModel,
  private val msgId: String,
) : CompletionHandler {
  override fun onSuccess() {
    viewModel.handleVoiceConvertSuccess(msgId)
  }

  override fun onFailure(code: Int, desc: String) {
    viewModel.pendingSuccessfulAsrMessageIds.remove(msgId)
    viewModel._processingAuxiliaryTextMessageIds.value =
      viewModel._processingAuxiliaryTextMessageIds.value - msgId
    // Without an application context the state is still cleared, but no toast is shown.
    val context = ContextProvider.applicationContext ?: return
    AtomicToast.show(
      context,
      context.getString(R.string.message_list_convert_to_text_failed),
      AtomicToast.Style.WARNING,
    )
  }
}
