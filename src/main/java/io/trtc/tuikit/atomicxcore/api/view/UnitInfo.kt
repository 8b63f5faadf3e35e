/*
 * Represents one unit's identity, display data and device and suspend statuses as a value type.
 * The equality, hashing and string form are hand-written but cover all eight fields in declaration
 * order, as a generated data class would.
 */
package io.trtc.tuikit.atomicxcore.api.view

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus

/**
 * Index is the only var, so it can be reassigned after construction. The other fields default to
 * empty strings, OFF for both devices and NONE for suspend status.
 */
data class UnitInfo(
    var index: Int = 0,
    val liveID: String = "",
    val userID: String = "",
    val userName: String = "",
    val avatarURL: String = "",
    val microphoneStatus: DeviceStatus = DeviceStatus.OFF,
    val cameraStatus: DeviceStatus = DeviceStatus.OFF,
    val userSuspendStatus: SuspendStatus = SuspendStatus.NONE
) {
    /**
     * The hash starts from index and folds in each later field with multiplier 31. Instances
     * differing only in index therefore differ by (index difference) × 31^7, with Int overflow
     * wrapping.
     */
    override fun hashCode(): Int {
        var result = index
        result = 31 * result + liveID.hashCode()
        result = 31 * result + userID.hashCode()
        result = 31 * result + userName.hashCode()
        result = 31 * result + avatarURL.hashCode()
        result = 31 * result + microphoneStatus.hashCode()
        result = 31 * result + cameraStatus.hashCode()
        result = 31 * result + userSuspendStatus.hashCode()
        return result
    }

    /**
     * Because index takes part in equality and hashing, reassigning it on an instance used as a
     * map key or set element stops that instance from matching its stored slot.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnitInfo) return false
        if (index != other.index) return false
        if (liveID != other.liveID) return false
        if (userID != other.userID) return false
        if (userName != other.userName) return false
        if (avatarURL != other.avatarURL) return false
        if (microphoneStatus != other.microphoneStatus) return false
        if (cameraStatus != other.cameraStatus) return false
        if (userSuspendStatus != other.userSuspendStatus) return false
        return true
    }

    override fun toString(): String {
        return "UnitInfo(index=$index, liveID=$liveID, userID=$userID, userName=$userName, avatarURL=$avatarURL, microphoneStatus=$microphoneStatus, cameraStatus=$cameraStatus, userSuspendStatus=$userSuspendStatus)"
    }
}
