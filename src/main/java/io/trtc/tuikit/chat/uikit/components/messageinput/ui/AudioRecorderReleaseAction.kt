/*
 * The effect of lifting the finger. The overlay falls back to SEND_AUDIO for any other state.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

enum class AudioRecorderReleaseAction {
  SEND_AUDIO,
  CANCEL,
  TRANSCRIBE,
}
