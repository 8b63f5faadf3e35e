/*
 * Gson type token that keeps the List<RoomUser> element type for Gson.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomUser

class RoomUserListToken2 : TypeToken<List<RoomUser>>()
