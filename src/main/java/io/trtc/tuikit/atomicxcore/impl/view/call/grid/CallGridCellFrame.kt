package io.trtc.tuikit.atomicxcore.impl.view.call.grid

/**
 * Pixel frame inside the grid container coordinate space.
 */
internal data class CallGridCellFrame(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    /**
     * Edges are rounded separately, so neighbouring widths may differ by one pixel.
     */
    val width: Int
        get() = right - left

    val height: Int
        get() = bottom - top
}
