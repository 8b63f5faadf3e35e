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

/**
 * How a live's video reaches the seats: each seat plays its own stream, or one mixed stream
 * (with SEI layout) is cut into the seat areas.
 */
enum class AtomicViewListMode(val value: Int) {
    SEAT_SINGLE(0),
    SEI_MIXED(1);

    companion object {
        /** An unknown number gives SEAT_SINGLE. */
        fun parse(value: Int): AtomicViewListMode = entries.firstOrNull { it.value == value } ?: SEAT_SINGLE
    }
}

/**
 * Scale from canvas to view pixels, and the shift that centres the visible part of the canvas.
 */
internal data class Transform(val scale: Float, val compensateX: Float, val compensateY: Float)

/**
 * Share of the view's width and height that the canvas content covers.
 */
internal data class Multiplied(val width: Float, val height: Float)
