package io.trtc.tuikit.atomicxcore.api.live

/**
 * Whether a seated user's stream is suspended.
 */
enum class SuspendStatus(val value: Int) {
    NONE(0),
    SUSPENDED(1);

    companion object {
        /** An unknown number gives NONE. */
        @JvmStatic
        fun parse(value: Int): SuspendStatus = entries.firstOrNull { it.value == value } ?: NONE
    }
}
