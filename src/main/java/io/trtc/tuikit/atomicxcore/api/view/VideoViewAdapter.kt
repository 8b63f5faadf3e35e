package io.trtc.tuikit.atomicxcore.api.view

import android.view.View
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo

/**
 * Supplies the caller's own widgets that LiveCoreView lays over or under each seat's video, over
 * each battling host and over the whole battle; null means no widget there.
 */
interface VideoViewAdapter {
    fun createCoGuestView(seatInfo: SeatInfo, viewLayer: ViewLayer): View?
    fun createCoHostView(seatInfo: SeatInfo, viewLayer: ViewLayer): View?
    fun createBattleView(seatInfo: SeatInfo): View?
    fun createBattleContainerView(): View?
}
