package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantListener

import kotlin.Unit
import kotlin.jvm.functions.Function1

import org.json.JSONObject

/** 参与者禁言变化 */
internal class UserMessageDisabledNotify(
    private val dict: JSONObject,
    private val store: RoomParticipantStoreImpl,
) : Function1<RoomParticipantListener, Unit> {

    override fun invoke(listener: RoomParticipantListener) {
        // A missing "userID" reads as "", a missing "disable" as false, and a missing "operator" reaches mapToRoomUser as
        // null.
        listener.onUserMessageDisabled(
            dict.optString("userID", ""),
            dict.optBoolean("disable", false),
            store.mapToRoomUser(dict.optJSONObject("operator")),
        )
    }
}
