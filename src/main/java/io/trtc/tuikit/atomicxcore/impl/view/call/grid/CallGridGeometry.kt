package io.trtc.tuikit.atomicxcore.impl.view.call.grid

/**
 * Calculated cell frames plus the anchors needed by platform chrome such as captions.
 */
internal data class CallGridGeometry(
    val frames: List<CallGridCellFrame>,
    val columns: Int,
    val rows: Int,
    val isFocusMode: Boolean,
    val contentLeft: Int,
    val contentTop: Int,
    val contentRight: Int,
    val contentBottom: Int,
    val captionTop: Int,
)
