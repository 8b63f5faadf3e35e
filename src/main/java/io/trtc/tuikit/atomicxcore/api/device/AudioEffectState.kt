package io.trtc.tuikit.atomicxcore.api.device

import kotlinx.coroutines.flow.StateFlow

/// Audio effect state
data class AudioEffectState(
    /// Current voice changer preset
    val audioChangerType: StateFlow<AudioChangerType>,

    /// Current reverb preset
    val audioReverbType: StateFlow<AudioReverbType>,

    /// Whether in-ear monitoring is enabled
    val isEarMonitorOpened: StateFlow<Boolean>,

    /// In-ear monitoring volume
    val earMonitorVolume: StateFlow<Int>
)
