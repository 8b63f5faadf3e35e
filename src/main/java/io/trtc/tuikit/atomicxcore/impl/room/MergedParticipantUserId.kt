/*
 * Selector mapping a RoomParticipant to its userID, so participants with equal IDs get the same
 * key.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

import kotlin.jvm.functions.Function1

internal object MergedParticipantUserId : Function1<RoomParticipant, String> {

    override fun invoke(it: RoomParticipant): String {
        return it.userID
    }
}
