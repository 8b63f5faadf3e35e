package io.trtc.tuikit.atomicxcore.impl.view.live_view

import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo

/**
 * Every field has a default, so AtomicSeatLayout() is a valid empty layout.
 */
data class AtomicSeatLayout(
    val mode: AtomicViewListMode = AtomicViewListMode.SEAT_SINGLE,
    val canvas: LiveCanvas = LiveCanvas(),
    val seatList: List<SeatInfo> = emptyList(),
)
