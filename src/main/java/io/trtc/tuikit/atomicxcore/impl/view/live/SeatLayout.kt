/*
 * Pairs one LiveCanvas with the list of seats shown on it.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo

data class SeatLayout(
    var canvas: LiveCanvas,
    var seatList: List<SeatInfo>
)
