package io.trtc.tuikit.atomicxcore.api.room

/**
 * Why cloud recording of a room stopped.
 */
enum class RecordingStopReason(val value: Int) {
    NORMAL(0),
    ERROR(1);

    companion object {
        /** An unknown number gives NORMAL. */
        @JvmStatic
        fun parse(value: Int): RecordingStopReason = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}
