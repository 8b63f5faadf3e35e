package io.trtc.tuikit.atomicxcore.api.view

/**
 * Which of a participant's videos a view shows: the camera or the shared screen.
 */
enum class VideoStreamType(val value: Int) { CAMERA(0), SCREEN(1) }

/**
 * How the video fills the view: cropped to fill it, or fitted inside it.
 */
enum class FillMode(val value: Int) { FILL(0), FIT(1) }
