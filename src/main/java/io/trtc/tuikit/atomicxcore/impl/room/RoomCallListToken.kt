/*
 * Gson type token for decoding a JSON array into List<RoomCall>.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomCall

class RoomCallListToken : TypeToken<List<RoomCall>>()
