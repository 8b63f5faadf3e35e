package io.trtc.tuikit.atomicxcore.api.live

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus

/**
 * One seat of a live: its index, lock, the user on it and where its video sits on the canvas.
 */
data class SeatInfo(
    val index: Int = 0,
    val isLocked: Boolean = false,
    val userInfo: SeatUserInfo = SeatUserInfo(),
    val region: RegionInfo = RegionInfo(),
    val isFeaturedHost: Boolean = false
)

/**
 * The user on a seat (all empty when the seat is free) with their device states.
 * userSuspendStatus reads suspendStatus under the name the seat views use.
 */
data class SeatUserInfo(
    val userID: String = "",
    val userName: String = "",
    val avatarURL: String = "",
    val role: Role = Role.GENERAL_USER,
    val liveID: String = "",
    val microphoneStatus: DeviceStatus = DeviceStatus.OFF,
    val allowOpenMicrophone: Boolean = true,
    val cameraStatus: DeviceStatus = DeviceStatus.OFF,
    val allowOpenCamera: Boolean = true,
    val suspendStatus: SuspendStatus = SuspendStatus.NONE
) {
    val userSuspendStatus: SuspendStatus get() = suspendStatus
}

/**
 * Layout template of a co-host connection; value is the engine's template number.
 */
@JvmInline
value class CoHostLayoutTemplate(val value: Int)
