/*
 * Selector returning a RoomParticipant's userID as its key, so two participants sharing an ID map
 * alike.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

import kotlin.jvm.functions.Function1

internal object NewCallParticipantUserId : Function1<RoomParticipant, String> {

    override fun invoke(it: RoomParticipant): String {
        return it.userID
    }
}
