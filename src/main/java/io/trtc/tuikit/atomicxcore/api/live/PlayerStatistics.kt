/*
 * Holds playback video size, frame rate and bitrates, all zero by default.
 */
package io.trtc.tuikit.atomicxcore.api.live

data class PlayerStatistics(
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val videoFps: Int = 0,
    val videoBitrate: Int = 0,
    val audioBitrate: Int = 0
)
