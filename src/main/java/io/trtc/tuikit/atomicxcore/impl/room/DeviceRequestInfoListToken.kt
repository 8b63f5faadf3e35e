/*
 * Gson type token for decoding a JSON array into List<DeviceRequestInfo>.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.room.DeviceRequestInfo

class DeviceRequestInfoListToken : TypeToken<List<DeviceRequestInfo>>()
