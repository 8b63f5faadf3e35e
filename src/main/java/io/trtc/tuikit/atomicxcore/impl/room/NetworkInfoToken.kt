/*
 * Gson type token for decoding a single NetworkInfo object from JSON.
 */
package io.trtc.tuikit.atomicxcore.impl.room

import com.google.gson.reflect.TypeToken

import io.trtc.tuikit.atomicxcore.api.device.NetworkInfo

class NetworkInfoToken : TypeToken<NetworkInfo>()
