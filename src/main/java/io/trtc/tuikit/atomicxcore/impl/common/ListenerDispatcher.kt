/*
 * Keeps listeners through weak references, so registering does not keep them alive, and runs a
 * block on each listener that is still reachable.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class ListenerDispatcher<T> {
    private val listeners = CopyOnWriteArrayList<WeakReference<T>>()

    fun addListener(listener: T?) {
        if (listener == null) {
            return
        }
        // Duplicates are found by equals, so a listener equal to a live entry is not added twice.
        if (listeners.any { it.get() == listener }) {
            return
        }
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: T?) {
        if (listener == null) {
            return
        }
        listeners.removeAll { it.get() == listener }
    }

    fun notify(block: T.() -> Unit) {
        // Cleared entries are pruned first. The loop then runs over a snapshot of the list, so
        // listeners added or removed inside the block take effect only on the next notify.
        listeners.removeAll { it.get() == null }
        for (ref in listeners) {
            val listener = ref.get() ?: continue
            listener.block()
        }
    }

    fun cleanup() {
        listeners.removeAll { it.get() == null }
    }

    fun clear() {
        listeners.clear()
    }
}
