package io.trtc.tuikit.atomicx.common.util

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Data passed with an event.
 */
class NotifyParams(val data: Map<String, Any?>?)

fun interface TUIObserver {
    fun onNotify(event: String, key: String?, params: NotifyParams?)
}

/**
 * In-process publish/subscribe by event name and optional key. A null subscription key receives
 * every key of the event.
 */
class TUIEventBus private constructor() {
    private class Subscription(val event: String, val key: String?, val observer: TUIObserver)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    fun subscribe(event: String, key: String?, observer: TUIObserver) {
        subscriptions.add(Subscription(event, key, observer))
    }

    fun notify(event: String, key: String?, params: NotifyParams?) {
        subscriptions
            .filter { it.event == event && (it.key == null || it.key == key) }
            .forEach { it.observer.onNotify(event, key, params) }
    }

    companion object {
        @JvmStatic
        val shared: TUIEventBus by lazy { TUIEventBus() }
    }
}
