/*
 * Wraps a FrameLayout around an AtomicLiveViewImpl and forwards to it the stream-layer setup,
 * window attach and detach, the live ID and the view-change adapter; the view type defaults to
 * PLAY_VIEW.
 */
package io.trtc.tuikit.atomicxcore.api.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.impl.view.live_view.AtomicLiveViewImpl

class AtomicLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    viewType: AtomicLiveViewType = AtomicLiveViewType.PLAY_VIEW
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Declared above the init block, so impl already exists when attachStreamLayer runs.
     */
    private val impl = AtomicLiveViewImpl(this, viewType)

    internal fun getImpl(): AtomicLiveViewImpl = impl

    init {
        impl.attachStreamLayer()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        impl.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        impl.onDetachedFromWindow()
    }

    internal fun setLiveID(liveID: String) {
        impl.setLiveID(liveID)
    }

    fun setViewChangeAdapter(adapter: AtomicLiveViewChangeAdapter) {
        impl.setViewChangeAdapter(adapter)
    }
}
