package io.trtc.tuikit.atomicxcore.api.live

/**
 * Why a live the user was in ended.
 */
enum class LiveEndedReason(val value: Int) {
    ENDED_BY_HOST(0),
    ENDED_BY_SERVER(1);

    companion object {
        /** An unknown number gives ENDED_BY_HOST. */
        @JvmStatic
        fun parse(value: Int): LiveEndedReason = entries.firstOrNull { it.value == value } ?: ENDED_BY_HOST
    }
}
