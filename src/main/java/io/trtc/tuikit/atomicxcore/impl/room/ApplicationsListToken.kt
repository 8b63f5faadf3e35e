/*
 * Gson type token that keeps the List<DeviceRequestInfo> element type for deserialization.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.DeviceRequestInfo

class ApplicationsListToken : TypeToken<List<DeviceRequestInfo>>()
