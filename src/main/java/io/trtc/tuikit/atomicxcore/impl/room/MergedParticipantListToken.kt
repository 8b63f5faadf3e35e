/*
 * Gson type token for decoding a JSON array into List<RoomParticipant>.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

class MergedParticipantListToken : TypeToken<List<RoomParticipant>>()
