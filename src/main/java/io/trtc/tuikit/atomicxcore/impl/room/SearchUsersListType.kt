/*
 * Gives Gson a named type token for List<RoomUser>, so parsing keeps the element type.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken
import io.trtc.tuikit.atomicxcore.api.room.RoomUser

internal class SearchUsersListType : TypeToken<List<RoomUser>>()
