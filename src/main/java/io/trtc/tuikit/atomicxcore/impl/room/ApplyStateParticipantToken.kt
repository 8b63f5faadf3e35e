/*
 * Gson type token for deserializing a single RoomParticipant from JSON.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

class ApplyStateParticipantToken : TypeToken<RoomParticipant>()
