/*
 * Gson type token for decoding one RoomParticipant object from JSON.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant

class InsertParticipantToken : TypeToken<RoomParticipant>()
