/*
 * After an audio download succeeds, clears the message's pending-playback entry, resolves a
 * playable local path and toggles playback for it; if no path resolves, it only logs.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.util.Log
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class DownloadAudioSuccessTask(
  private val viewModel: MessageListViewModel,
  private val messageId: String,
  private val message: MessageInfo,
) {
  fun execute() {
    viewModel.pendingAudioPlaybackMessageIds.remove(messageId)
    val path = viewModel.resolvePlayableAudioPath(message)
    if (path == null) {
      Log.e(
        "MessageListViewModel",
        "play audio failed: no playable path after download, msgID=$messageId",
      )
      return
    }
    viewModel.audioController.toggle(messageId, path)
  }
}
