package io.trtc.tuikit.atomicxcore.api.device

/**
 * The kind of network a user is on.
 */
enum class NetworkType(val value: Int) {
    UNKNOWN(0),
    WIFI(1),
    MOBILE(2),
    WIRED(3);

    companion object {
        /** An unknown number gives UNKNOWN. */
        @JvmStatic
        fun parse(value: Int): NetworkType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
