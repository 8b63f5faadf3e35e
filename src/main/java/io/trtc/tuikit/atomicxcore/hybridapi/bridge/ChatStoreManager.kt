package io.trtc.tuikit.atomicxcore.hybridapi.bridge

/** Handed in by the hybrid host: takes the keys of the chat stores, each call saying whether it took the key. */
interface ChatStoreManager {
    fun addListenerForChatStore(key: HybridListenerKey): Boolean

    fun removeListenerForChatStore(key: HybridListenerKey): Boolean
}
