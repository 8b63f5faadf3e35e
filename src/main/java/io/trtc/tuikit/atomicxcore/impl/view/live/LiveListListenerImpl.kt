/*
 * Listens for live-list events and, when the live ends or the user is kicked out, asks the
 * attached LiveCoreView to drop the data subscriptions it made after entering the room. Every
 * other callback keeps the base class behavior.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.api.live.LiveEndedReason
import io.trtc.tuikit.atomicxcore.api.live.LiveKickedOutReason
import io.trtc.tuikit.atomicxcore.api.live.LiveListListener
import io.trtc.tuikit.atomicxcore.api.view.LiveCoreView
import io.trtc.tuikit.atomicxcore.impl.common.Log

import java.lang.ref.WeakReference

/**
 * LiveListListener implementation
 */
class LiveListListenerImpl(coreView: LiveCoreView) : LiveListListener() {
    private val logger = Log.getLiveLog("LiveListListenerImpl")
    private val oid = this.hashCode()
    /**
     * Held weakly so this listener does not keep the view alive; once the view is collected, both
     * callbacks do nothing.
     */
    private var liveCoreViewRef: WeakReference<LiveCoreView> = WeakReference(null)

    /**
     * Constructor
     * @param coreView LiveCoreView instance
     */
    init {
        liveCoreViewRef = WeakReference(coreView)
    }

    override fun onKickedOutOfLive(liveID: String, reason: LiveKickedOutReason, message: String) {
        liveCoreViewRef.get()?.unsubscribeDataAfterEnterRoom()
    }

    override fun onLiveEnded(liveID: String, reason: LiveEndedReason, message: String) {
        liveCoreViewRef.get()?.unsubscribeDataAfterEnterRoom()
    }
}
