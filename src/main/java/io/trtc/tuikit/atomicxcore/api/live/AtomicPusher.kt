/*
 * Abstract pusher contract for listeners, state, view binding, and starting, updating, stopping
 * and releasing a push. Its only factory, shared(), returns AtomicPusherImpl.shared, so every
 * caller gets that one instance.
 */
package io.trtc.tuikit.atomicxcore.api.live

import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveView
import io.trtc.tuikit.atomicxcore.impl.live.AtomicPusherImpl

abstract class AtomicPusher {

    abstract fun addListener(listener: PusherListener?)

    abstract fun enableAdvancedFeature(key: String, value: Any)

    abstract val state: PusherState

    abstract fun removeListener(listener: PusherListener?)

    abstract fun release()

    abstract fun setView(view: AtomicLiveView)

    abstract fun startPush(config: PusherInfo)

    abstract fun stopPush()

    /**
     * The flag list is passed alongside the whole config and marks which of its parts the caller
     * has changed.
     */
    abstract fun updateConfig(config: PusherInfo, modifyFlagList: List<PusherInfo.ModifyFlag>)

    companion object {
        // JvmStatic lets Java call AtomicPusher.shared() without going through Companion.
        @JvmStatic
        fun shared(): AtomicPusher = AtomicPusherImpl.shared
    }
}
