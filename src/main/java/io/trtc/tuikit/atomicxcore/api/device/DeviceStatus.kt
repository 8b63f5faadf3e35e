package io.trtc.tuikit.atomicxcore.api.device

/**
 * Whether a device (microphone, camera, screen share) is off or on.
 */
enum class DeviceStatus(val value: Int) {
    OFF(0),
    ON(1);

    companion object {
        /** An unknown number gives OFF. */
        @JvmStatic
        fun parse(value: Int): DeviceStatus = entries.firstOrNull { it.value == value } ?: OFF
    }
}
