/*
 * Lets observers subscribe to named notifications, holding them only weakly. Posted data is
 * delivered synchronously on the posting thread.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object NotificationCenter {
    private val observers =
        ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<Observer>>>()

    fun addObserver(name: String, observer: Observer) {
        val list = observers.getOrPut(name) { CopyOnWriteArrayList() }
        list.removeAll { it.get() == null }
        // An identity check skips an observer already registered under this name; the same
        // observer can still be registered under several names.
        list.firstOrNull { it.get() === observer } ?: list.add(WeakReference(observer))
    }

    fun post(name: String, data: Any) {
        val list = observers[name] ?: return
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val ref = iterator.next()
            val observer = ref.get()
            if (observer == null) {
                // Removing during the loop is allowed because the iterator walks a snapshot;
                // cleared references are also pruned in addObserver.
                list.remove(ref)
                continue
            }
            observer.onNotification(name, data)
        }
    }
}
