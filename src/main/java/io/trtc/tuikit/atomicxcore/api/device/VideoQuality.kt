package io.trtc.tuikit.atomicxcore.api.device

/**
 * Capture and encode quality of the local video.
 */
enum class VideoQuality(val value: Int) {
    QUALITY_360P(1),
    QUALITY_540P(2),
    QUALITY_720P(3),
    QUALITY_1080P(4);

    companion object {
        /** An unknown number gives QUALITY_360P. */
        @JvmStatic
        fun parse(value: Int): VideoQuality = entries.firstOrNull { it.value == value } ?: QUALITY_360P
    }
}
