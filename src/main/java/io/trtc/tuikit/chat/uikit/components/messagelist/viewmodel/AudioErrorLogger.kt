/*
 * Logs audio playback failure messages at error level under the view model's tag.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import android.util.Log

internal object AudioErrorLogger : (String) -> Unit {
  override fun invoke(errorMessage: String) {
    Log.e("MessageListViewModel", "play audio failed: $errorMessage")
  }
}
