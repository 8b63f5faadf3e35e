/*
 * Holds one user's audio on/off change and its numeric reason code.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

data class AudioStateChange(
    val userId: String,
    val hasAudio: Boolean,
    val reason: Int
)
