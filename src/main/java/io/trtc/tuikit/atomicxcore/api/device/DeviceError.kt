package io.trtc.tuikit.atomicxcore.api.device

/**
 * The last error a device reported.
 */
enum class DeviceError(val value: Int) {
    NO_ERROR(0),
    NO_DEVICE_DETECTED(1),
    NO_SYSTEM_PERMISSION(2),
    NOT_SUPPORT_CAPTURE(3),
    OCCUPIED_ERROR(4),
    UNKNOWN_ERROR(5);

    companion object {
        /** An unknown number gives NO_ERROR. */
        @JvmStatic
        fun parse(value: Int): DeviceError = entries.firstOrNull { it.value == value } ?: NO_ERROR
    }
}
