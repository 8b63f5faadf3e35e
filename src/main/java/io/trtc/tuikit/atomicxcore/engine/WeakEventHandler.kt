package io.trtc.tuikit.atomicxcore.engine

import java.lang.ref.WeakReference

/**
 * Handler that holds a weak reference to an owner object.
 * Does nothing once the owner has been garbage collected.
 */
internal class WeakEventHandler<T : Any>(
    private val ownerRef: WeakReference<T>,
    private val dispatch: (T, String, String) -> Unit
) : (String, String) -> Unit {
    fun isCleared() = ownerRef.get() == null

    override fun invoke(id: String, jsonData: String) {
        // Once the owner is collected, events are silently dropped until the handler is pruned or
        // unsubscribed.
        val owner = ownerRef.get() ?: return
        dispatch(owner, id, jsonData)
    }
}
