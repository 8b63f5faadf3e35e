/*
 * Delivers an all-devices-disabled payload to a RoomParticipantListener, reading device code, flag
 * and operator from the JSON on each invoke, so one instance can serve several listeners.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.device.DeviceType
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener

import kotlin.Unit
import kotlin.jvm.functions.Function1

import org.json.JSONObject

/**
 * dict = { "device": Int, "disable": bool, "operator": Dictionary }
 */
internal class AllDevicesDisabledNotify(private val dict: JSONObject, private val store: RoomParticipantStoreImpl) :
    Function1<RoomParticipantListener, Unit> {

    override fun invoke(listener: RoomParticipantListener) {
        // Unknown device codes fall back to MICROPHONE
        val device = DeviceType.values().firstOrNull { it.value == dict.optInt("device") }
            ?: DeviceType.MICROPHONE
        // A missing "disable" key yields false, and a missing "operator" reaches mapToRoomUser as
        // null.
        listener.onAllDevicesDisabled(
            device,
            dict.optBoolean("disable", false),
            store.mapToRoomUser(dict.optJSONObject("operator")),
        )
    }
}
