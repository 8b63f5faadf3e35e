/*
 * Turns a parsed JSON map into an AtomicSeatLayout. decodeLayout reads the canvas map and the seat
 * list, and passes each seat map to decodeSeat, which in turn decodes the seat's user and region.
 * Every field goes through stringOf, intOf or boolOf, so a missing or wrongly typed value becomes
 * an empty string, zero or false rather than an exception.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live_view

import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.Role
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.live.SuspendStatus

internal object AtomicSeatLayoutDecoder {

    fun decodeLayout(json: Map<String, Any?>): AtomicSeatLayout? {
        // The whole layout is null only when canvas is missing or not a map, or when seatList is
        // missing or not a list. The mode is read from inside the canvas map, not from the top
        // level.
        val canvasMap = json["canvas"] as? Map<String, Any?> ?: return null
        val seatListRaw = json["seatList"] as? List<*> ?: return null
        return AtomicSeatLayout(
            mode = AtomicViewListMode.parse(intOf(canvasMap, "mode")),
            canvas = decodeCanvas(canvasMap),
            seatList = seatListRaw.mapNotNull { raw ->
                val seatMap = raw as? Map<String, Any?> ?: return@mapNotNull null
                decodeSeat(seatMap)
            },
        )
    }

    /**
     * A missing userInfo or region decodes from an empty map, which gives zero and empty fields
     * rather than a null.
     */
    fun decodeSeat(json: Map<String, Any?>): SeatInfo = SeatInfo(
        index = intOf(json, "index"),
        isLocked = boolOf(json, "isLocked"),
        userInfo = decodeUser(json["userInfo"] as? Map<String, Any?> ?: emptyMap()),
        region = decodeRegion(json["region"] as? Map<String, Any?> ?: emptyMap()),
        isFeaturedHost = boolOf(json, "isFeaturedHost"),
    )

    private fun decodeCanvas(json: Map<String, Any?>): LiveCanvas = LiveCanvas(
        w = intOf(json, "w"),
        h = intOf(json, "h"),
        templateID = intOf(json, "templateID"),
    )

    private fun decodeRegion(json: Map<String, Any?>): RegionInfo = RegionInfo(
        x = intOf(json, "x"),
        y = intOf(json, "y"),
        w = intOf(json, "w"),
        h = intOf(json, "h"),
        zorder = intOf(json, "zorder"),
    )

    private fun decodeUser(json: Map<String, Any?>): SeatUserInfo = SeatUserInfo(
        userID = stringOf(json, "userID"),
        userName = stringOf(json, "userName"),
        avatarURL = stringOf(json, "avatarURL"),
        role = Role.parse(intOf(json, "role")),
        liveID = stringOf(json, "liveID"),
        microphoneStatus = DeviceStatus.parse(intOf(json, "microphoneStatus")),
        allowOpenMicrophone = boolOf(json, "allowOpenMicrophone"),
        cameraStatus = DeviceStatus.parse(intOf(json, "cameraStatus")),
        allowOpenCamera = boolOf(json, "allowOpenCamera"),
        suspendStatus = SuspendStatus.parse(intOf(json, "userSuspendStatus")),
    )

    private fun stringOf(json: Map<String, Any?>, key: String): String = json[key] as? String ?: ""

    /**
     * Any Number is accepted and truncated, so 3.9 gives 3.
     */
    private fun intOf(json: Map<String, Any?>, key: String): Int =
        (json[key] as? Number)?.toInt() ?: 0

    // Accepts either a boolean or a number (non-zero means true).
    private fun boolOf(json: Map<String, Any?>, key: String): Boolean =
        (json[key] as? Boolean) ?: ((((json[key] as? Number)?.toInt()) ?: 0) != 0)
}
