package io.trtc.tuikit.atomicxcore.api.live

/**
 * Whether this live is connected to another host's live.
 */
enum class CoHostStatus(val value: Int) {
    DISCONNECTED(0),
    CONNECTED(1);

    companion object {
        /** An unknown number gives DISCONNECTED. */
        @JvmStatic
        fun parse(value: Int): CoHostStatus = entries.firstOrNull { it.value == value } ?: DISCONNECTED
    }
}
