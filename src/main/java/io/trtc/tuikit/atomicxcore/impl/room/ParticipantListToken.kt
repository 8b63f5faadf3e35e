/*
 * Gson type token for decoding the participant page into List<RoomParticipant>.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

class ParticipantListToken : TypeToken<List<RoomParticipant>>()
