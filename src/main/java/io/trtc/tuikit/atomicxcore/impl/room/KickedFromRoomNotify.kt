/*
 * Delivers a kicked-from-room payload to a RoomParticipantListener, mapping the numeric reason
 * code to a KickedOutOfRoomReason on every invoke.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.KickedOutOfRoomReason
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener

import kotlin.Unit
import kotlin.jvm.functions.Function1

import org.json.JSONObject

internal class KickedFromRoomNotify(private val dict: JSONObject) : Function1<RoomParticipantListener, Unit> {

    override fun invoke(listener: RoomParticipantListener) {
        // Unknown reason codes fall back to KICKED_BY_ADMIN
        val reason = KickedOutOfRoomReason.values().firstOrNull { it.value == dict.optInt("reason") }
            ?: KickedOutOfRoomReason.KICKED_BY_ADMIN
        // A missing "message" key is passed on as an empty string rather than null.
        listener.onKickedFromRoom(reason, dict.optString("message", ""))
    }
}
