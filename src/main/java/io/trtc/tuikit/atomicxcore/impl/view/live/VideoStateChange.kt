/*
 * Immutable record of a user's video on/off change, with stream type and reason as plain ints.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

data class VideoStateChange(
    val userId: String,
    val hasVideo: Boolean,
    val streamType: Int,
    val reason: Int
)
