/*
 * Gson type token for decoding the audience page's List<RoomUser> array.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.RoomUser

class AudienceListToken : TypeToken<List<RoomUser>>()
