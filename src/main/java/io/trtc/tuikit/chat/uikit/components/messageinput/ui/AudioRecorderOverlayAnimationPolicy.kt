/*
 * Returns the fixed fades: 120 ms from 0.92 to opaque on show, 100 ms to transparent on dismiss.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

object AudioRecorderOverlayAnimationPolicy {
  fun createSpec() =
      AudioRecorderOverlayAnimationSpec(
          enterDurationMs = 120,
          enterStartAlpha = 0.92f,
          enterEndAlpha = 1f,
          exitDurationMs = 100,
          exitStartAlpha = 1f,
          exitEndAlpha = 0f,
      )
}
