package io.trtc.tuikit.atomicxcore.api.device

/**
 * Device Information
 *
 *
 * Contains unique identifier and user-readable name for hardware devices like cameras and microphones.
 */
data class DeviceInfo(
    val deviceId: String = "",
    val deviceName: String = ""
) {
    /**
     * Prints raw field values without quotes, e.g. id "0" and name "Front" give
     * DeviceInfo(deviceId=0, deviceName=Front).
     */
    override fun toString(): String {
        return "DeviceInfo(" +
                "deviceId=" + deviceId +
                ", deviceName=" + deviceName +
                ')'
    }
}
