/*
 * Holds the mixed-stream video surface for a room. Each time the view is attached to a window, a
 * new TUIVideoView is built with the application context and added at full size; on detach,
 * cleanup removes it. getTUIVideoView therefore returns null before attach and after cleanup, and
 * a fresh instance after each re-attach.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live.layer

import android.content.Context
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView

internal class MixStreamLayerView(
    context: Context,
    roomId: String,
) : FrameLayout(context) {
    private val oid = hashCode()
    private val logger: Log = Log.getLiveLog("MixStreamLayerView")

    private var roomId = ""

    private var tuiVideoView: TUIVideoView? = null
    var mixStreamUserId = ""

    init {
        logger.info("new OID:$oid, roomId:$roomId")
        this.roomId = roomId
    }

    fun getTUIVideoView(): TUIVideoView? {
        return tuiVideoView
    }

    /**
     * A second call, when no video view is held, only logs.
     */
    fun cleanup() {
        logger.info("MixStreamLayerLayout cleanup OID:$oid")
        tuiVideoView?.let {
            removeView(it)
        }
        tuiVideoView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val applicationContext = context.applicationContext
        tuiVideoView = TUIVideoView(applicationContext)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        tuiVideoView?.let {
            addView(it, layoutParams)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cleanup()
    }
}
