package io.trtc.tuikit.atomicxcore.api.live

/**
 * How an admin opens a seated user's device: only unlock it, or open it.
 */
enum class DeviceControlPolicy(val value: Int) {
    UNLOCK_ONLY(0),
    FORCE_OPEN(1);

    companion object {
        /** An unknown number gives UNLOCK_ONLY. */
        @JvmStatic
        fun parse(value: Int): DeviceControlPolicy = entries.firstOrNull { it.value == value } ?: UNLOCK_ONLY
    }
}
