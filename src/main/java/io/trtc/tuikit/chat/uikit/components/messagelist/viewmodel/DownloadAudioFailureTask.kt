/*
 * Handles a failed audio download by clearing the message from the pending-playback set, so it no
 * longer counts as awaiting playback, then logging code, description and ID.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.util.Log

internal class DownloadAudioFailureTask(
  private val viewModel: MessageListViewModel,
  private val messageId: String,
  private val code: Int,
  private val desc: String,
) {
  fun execute() {
    viewModel.pendingAudioPlaybackMessageIds.remove(messageId)
    Log.e(
      "MessageListViewModel",
      "download audio failed: code=$code, desc=$desc, msgID=$messageId",
    )
  }
}
