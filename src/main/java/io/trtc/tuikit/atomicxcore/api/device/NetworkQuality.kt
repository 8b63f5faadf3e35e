package io.trtc.tuikit.atomicxcore.api.device

/**
 * A user's network quality, from UNKNOWN through DOWN.
 */
enum class NetworkQuality(val value: Int) {
    UNKNOWN(0),
    EXCELLENT(1),
    GOOD(2),
    POOR(3),
    BAD(4),
    VERY_BAD(5),
    DOWN(6);

    companion object {
        /** An unknown number gives UNKNOWN. */
        @JvmStatic
        fun parse(value: Int): NetworkQuality = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
