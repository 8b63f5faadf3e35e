/*
 * Gson type token for decoding a JSON array into List<RoomUser>.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomUser

class RoomUserListToken1 : TypeToken<List<RoomUser>>()
