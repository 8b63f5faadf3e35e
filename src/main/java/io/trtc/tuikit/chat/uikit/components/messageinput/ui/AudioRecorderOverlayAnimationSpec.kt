/*
 * Alpha endpoints and millisecond durations that the overlay's show and dismiss fades read.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

data class AudioRecorderOverlayAnimationSpec(
    val enterStartAlpha: Float,
    val enterEndAlpha: Float,
    val exitStartAlpha: Float,
    val exitEndAlpha: Float,
    val enterDurationMs: Long,
    val exitDurationMs: Long,
)
