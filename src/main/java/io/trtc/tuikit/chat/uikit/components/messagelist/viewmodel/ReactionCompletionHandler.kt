/*
 * Completion handler for reaction changes; success is ignored, and failure passes its code and
 * description to the view model's toast.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class ReactionCompletionHandler(
  private val viewModel: MessageListViewModel,
) : CompletionHandler {
  override fun onSuccess() {
    // Nothing to do on success.
  }

  override fun onFailure(code: Int, desc: String) {
    viewModel.showReactionFailureToast(code, desc)
  }
}
