package io.trtc.tuikit.atomicxcore.api.live

/**
 * Why an invitation or application got no answer.
 */
enum class NoResponseReason(val value: Int) {
    TIMEOUT(0),
    ALREADY_SEATED(1);

    companion object {
        /** An unknown number gives TIMEOUT. */
        @JvmStatic
        fun parse(value: Int): NoResponseReason = entries.firstOrNull { it.value == value } ?: TIMEOUT
    }
}
