/*
 * Selector keying each RoomParticipant by its userID alone, ignoring every other field of the
 * participant.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

import kotlin.jvm.functions.Function1

internal object NewScheduledParticipantUserId : Function1<RoomParticipant, String> {

    override fun invoke(it: RoomParticipant): String {
        return it.userID
    }
}
