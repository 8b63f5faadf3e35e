/*
 * Groups observable player values, each a StateFlow that observers collect for updates.
 */
package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

data class PlayerState(
    val playbackStatus: StateFlow<PlayerPlaybackStatus>,
    val statistics: StateFlow<PlayerStatistics>,
    val totalViewerCount: StateFlow<Int>
)
