package io.trtc.tuikit.atomicxcore.api.device

/**
 * Orientation the local video is encoded in.
 */
enum class VideoOrientation(val value: Int) {
    PORTRAIT(0),
    LANDSCAPE(1);

    companion object {
        /** An unknown number gives PORTRAIT. */
        @JvmStatic
        fun parse(value: Int): VideoOrientation = entries.firstOrNull { it.value == value } ?: PORTRAIT
    }
}
