package io.trtc.tuikit.atomicxcore.api.device

// ==================== Audio Processing ====================

data class AudioMusicParam(
    /// ID
    var id: Int = 0,

    /// Audio file path
    var path: String? = null,

    /// Loop count
    var loopCount: Int = 0
)
