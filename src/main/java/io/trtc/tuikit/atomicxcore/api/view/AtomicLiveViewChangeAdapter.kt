/*
 * Callbacks handed through AtomicLiveView.setViewChangeAdapter to its impl.
 */
package io.trtc.tuikit.atomicxcore.api.view

import android.view.View

interface AtomicLiveViewChangeAdapter {
    fun onCreateUnitView(unitInfo: UnitInfo): View

    fun onUpdateUnitView(unitInfo: UnitInfo, view: View)

    fun onVideoViewFrameChanged(left: Float, top: Float, right: Float, bottom: Float)

    /**
     * Empty default body, so overriding it is optional.
     */
    fun onVolumeChanged(unitInfo: UnitInfo, volume: Int, view: View) {}
}
