package io.trtc.tuikit.atomicxcore.api.device

/**
 * Hears the end of a music track or a playback error; override only what is needed.
 */
abstract class MusicListener {
    open fun onPlayCompleted(url: String) {}
    open fun onPlayError(url: String, code: Int) {}
}
