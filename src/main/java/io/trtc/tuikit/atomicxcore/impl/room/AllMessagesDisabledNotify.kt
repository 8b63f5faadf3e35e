/*
 * Delivers an all-messages-disabled payload to a RoomParticipantListener, reading the flag and the
 * operator from the JSON again on every invoke.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener

import kotlin.Unit
import kotlin.jvm.functions.Function1

import org.json.JSONObject

/**
 * dict = { "disable": bool, "operator": Dictionary }
 */
internal class AllMessagesDisabledNotify(
    private val dict: JSONObject,
    private val store: RoomParticipantStoreImpl,
) : Function1<RoomParticipantListener, Unit> {

    override fun invoke(listener: RoomParticipantListener) {
        // A missing "disable" key yields false, so the listener is told messages are not disabled.
        val disable = dict.optBoolean("disable", false)
        val `operator` = store.mapToRoomUser(dict.optJSONObject("operator"))
        listener.onAllMessagesDisabled(disable, `operator`)
    }
}
