package io.trtc.tuikit.atomicxcore.hybridapi.bridge

/** A hybrid host's listener: the store it listens to, the room for per-room stores, and the event. */
data class HybridListenerKey(
    val store: String,
    val event: String,
    val roomID: String? = null
)
