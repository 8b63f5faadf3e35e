package io.trtc.tuikit.atomicxcore.hybridapi.dispatcher

import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridListenerKey

/** Forwards one store's events to the hybrid host for the keys that listen to it. */
interface Dispatcher {
    fun addListener(key: HybridListenerKey)

    fun removeListener(key: HybridListenerKey)

    fun hasListeners(): Boolean
}
