/*
 * Routes hybrid listener registrations to whichever store dispatcher owns them. Each key is first
 * offered to ChatStoreManager. Only when that manager does not claim it does the key go to a
 * store-specific dispatcher. Right now only "LoginStore" keys have such a dispatcher: one
 * LoginDispatcher, created on demand and sharing the event emitter. Keys for any other store are
 * dropped without effect.
 */
package io.trtc.tuikit.atomicxcore.hybridapi.bridge

import io.trtc.tuikit.atomicxcore.hybridapi.dispatcher.Dispatcher
import io.trtc.tuikit.atomicxcore.hybridapi.dispatcher.LoginDispatcher

class EventManager(
    private val chatStoreManager: ChatStoreManager,
    private val eventEmitter: (String, String) -> Unit
) {
    /**
     * Created the first time a LoginStore key arrives and then reused, so every LoginStore
     * listener goes through this one dispatcher.
     */
    private var loginDispatcher: LoginDispatcher? = null

    fun addListener(key: HybridListenerKey) {
        // A true result means the chat store handled the key, so the fallback below is skipped.
        // The two routes never both receive the same key.
        if (!addListenerForChatStore(key)) {
            getStoreObserver(key)?.addListener(key)
        }
    }

    fun removeListener(key: HybridListenerKey) {
        if (!removeListenerForChatStore(key)) {
            getStoreObserver(key)?.removeListener(key)
        }
    }

    private fun getStoreObserver(key: HybridListenerKey): Dispatcher? {
        return when (key.store) {
            "LoginStore" -> {
                // Removing a LoginStore listener before any add also creates the dispatcher,
                // because removeListener goes through this same lookup.
                if (loginDispatcher == null) loginDispatcher = LoginDispatcher(eventEmitter)
                loginDispatcher
            }
            else -> null
        }
    }

    private fun addListenerForChatStore(key: HybridListenerKey): Boolean {
        return chatStoreManager.addListenerForChatStore(key)
    }

    private fun removeListenerForChatStore(key: HybridListenerKey): Boolean {
        return chatStoreManager.removeListenerForChatStore(key)
    }

    private fun <T : Dispatcher> addListenerForMapStore(
        key: HybridListenerKey,
        storeName: String,
        map: MutableMap<String, T>,
        factory: (String) -> T
    ): Boolean {
        if (key.store != storeName) return false
        val roomID = key.roomID ?: return true
        val dispatcher = map.getOrPut(roomID) { factory(roomID) }
        dispatcher.addListener(key)
        return true
    }

    private fun <T : Dispatcher> removeListenerForMapStore(
        key: HybridListenerKey,
        storeName: String,
        map: MutableMap<String, T>
    ): Boolean {
        if (key.store != storeName) return false
        val roomID = key.roomID ?: return true
        val dispatcher = map[roomID] ?: return true
        dispatcher.removeListener(key)
        if (!dispatcher.hasListeners()) map.remove(roomID)
        return true
    }
}
