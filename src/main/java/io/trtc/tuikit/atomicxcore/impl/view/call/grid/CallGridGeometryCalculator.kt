/*
 * Computes pixel frames for video call tiles, laid out either as a square matrix or as one large
 * focused tile above a strip of small tiles. calculate scales vertical anchors from the effective
 * height against a fixed design height and picks the layout. It sizes the content width to fit
 * both the shorter screen side minus margins and the height below the top anchor. It then
 * delegates to matrixFrames or focusFrames and derives the content bounds and caption position
 * from the resulting frames.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call.grid

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Video call grid geometry for Android views.
 */
internal object CallGridGeometryCalculator {
    private const val SIDE_MARGIN_DP = 24f
    private const val CAPTION_GAP_DP = 12f
    private const val DESIGN_HEIGHT_PT = 852f
    private const val TOP_ANCHOR_PT = 114f
    private const val SINGLE_ROW_BOTTOM_PT = 456f

    fun calculate(
        containerWidth: Int,
        containerHeight: Int,
        screenWidth: Int,
        screenHeight: Int,
        density: Float,
        participantCount: Int,
        focusedIndex: Int,
    ): CallGridGeometry {
        // A non-positive container height falls back to the screen height, so the anchors still
        // scale.
        val effectiveHeight = if (containerHeight > 0) containerHeight else screenHeight
        val captionGap = effectiveHeight.toFloat() * 468f / DESIGN_HEIGHT_PT
        // Returning here is required because minOf and maxOf below throw on an empty frame list;
        // captionTop is still filled in.
        if (participantCount <= 0 || containerWidth <= 0 || effectiveHeight <= 0) {
            return CallGridGeometry(
                frames = emptyList(),
                columns = 0,
                rows = 0,
                isFocusMode = false,
                contentLeft = 0,
                contentTop = 0,
                contentRight = 0,
                contentBottom = 0,
                captionTop = captionGap.roundToInt(),
            )
        }
        val topAnchor = effectiveHeight.toFloat() * TOP_ANCHOR_PT / DESIGN_HEIGHT_PT
        val singleRowBottomAnchor = effectiveHeight.toFloat() * SINGLE_ROW_BOTTOM_PT / DESIGN_HEIGHT_PT
        // Any index outside 0 until participantCount, including negatives, selects the matrix
        // layout.
        val focusMode = focusedIndex in 0 until participantCount
        val columnCount = if (focusMode) focusColumns(participantCount) else matrixColumns(participantCount)
        // Focus mode always has exactly two rows: the focused tile and the strip.
        val rowCount = if (focusMode) 2 else ceil(participantCount.toFloat() / columnCount).toInt()
        // Margin on both sides of the grid
        val sideMargin = 2 * SIDE_MARGIN_DP * density
        // Uses the shorter screen side, so the cap is the same in portrait and landscape.
        val widthCap = screenWidth.coerceAtMost(screenHeight) - sideMargin
        val availableHeight = (effectiveHeight.toFloat() - topAnchor).coerceAtLeast(0f)
        // The focus layout is a contentWidth square plus a strip contentWidth/columns tall, so its
        // height is contentWidth*(1+1/columns); each matrix row is contentWidth/columns tall.
        // Example: a 1080x2340 screen and container at density 3 with 5 participants gives
        // widthCap 936, topAnchor about 313.1 and a 3x2 matrix, so contentWidth is min(936,
        // 2026.9*3/2) = 936.
        val contentWidth = if (focusMode) {
            min(widthCap, availableHeight / (1f + (1f / columnCount.toFloat())))
        } else {
            min(widthCap, (availableHeight * columnCount.toFloat()) / rowCount.toFloat())
        }.coerceAtLeast(0f)
        // Centers the content horizontally; in the example, 936 inside 1080 gives a padding of 72.
        val horizontalPadding = (containerWidth.toFloat() - contentWidth) / 2f
        val frames = if (focusMode) {
            focusFrames(participantCount, focusedIndex, contentWidth, horizontalPadding, topAnchor)
        } else {
            matrixFrames(participantCount, contentWidth, horizontalPadding, topAnchor, singleRowBottomAnchor, effectiveHeight)
        }
        val minX = frames.minOf { it.left }
        val minY = frames.minOf { it.top }
        val maxX = frames.maxOf { it.right }
        val maxY = frames.maxOf { it.bottom }
        return CallGridGeometry(
            frames = frames,
            columns = columnCount,
            rows = rowCount,
            isFocusMode = focusMode,
            contentLeft = minX,
            contentTop = minY,
            contentRight = maxX,
            contentBottom = maxY,
            captionTop = max(captionGap, maxY.toFloat() + CAPTION_GAP_DP * density).roundToInt(),
        )
    }

    private fun matrixColumns(count: Int): Int = when (count) {
        1 -> 1
        2, 4 -> 2
        else -> 3
    }

    /**
     * With up to five participants the strip keeps four slots, so with 3 participants the two
     * strip tiles are each a quarter of contentWidth and sit left-aligned.
     */
    private fun focusColumns(count: Int): Int = if (count <= 5) 4 else count - 1

    private fun matrixFrames(
        count: Int,
        contentWidth: Float,
        horizontalPadding: Float,
        topAnchor: Float,
        singleRowBottomAnchor: Float,
        containerHeight: Int,
    ): List<CallGridCellFrame> {
        val columns = matrixColumns(count)
        val rows = ceil(count / columns.toFloat()).toInt()
        val cellSize = contentWidth / columns.toFloat()
        // A single row is vertically centered between topAnchor and singleRowBottomAnchor, clamped
        // to stay inside the container and not above topAnchor. With two participants in the
        // example, cellSize 468 gives (1252.4+313.1-468)/2 ≈ 548.8.
        val originY = if (rows == 1) {
            max(topAnchor, min((singleRowBottomAnchor + topAnchor - cellSize) / 2f, containerHeight - cellSize))
        } else {
            topAnchor
        }
        // Each edge is rounded from the same float value, so neighbouring tiles share edges with
        // no gaps or overlaps.
        return List(count) { index ->
            val row = index / columns
            val column = index % columns
            CallGridCellFrame(
                left = (horizontalPadding + column * cellSize).roundToInt(),
                top = (originY + row * cellSize).roundToInt(),
                right = (horizontalPadding + (column + 1) * cellSize).roundToInt(),
                bottom = (originY + (row + 1) * cellSize).roundToInt(),
            )
        }
    }

    private fun focusFrames(
        count: Int,
        focusedIndex: Int,
        contentWidth: Float,
        horizontalPadding: Float,
        topAnchor: Float,
    ): List<CallGridCellFrame> {
        val stripCellSize = contentWidth / focusColumns(count).toFloat()
        // Counts only non-focused tiles and relies on List(count) calling its initializer in index
        // order.
        var stripIndex = 0
        return List(count) { index ->
            if (index == focusedIndex) {
                frameFromIdealEdges(
                    left = horizontalPadding,
                    top = topAnchor,
                    right = horizontalPadding + contentWidth,
                    bottom = topAnchor + contentWidth,
                )
            } else {
                val hIdx = stripIndex
                stripIndex += 1
                frameFromIdealEdges(
                    left = horizontalPadding + hIdx * stripCellSize,
                    top = topAnchor + contentWidth,
                    right = horizontalPadding + (hIdx + 1) * stripCellSize,
                    bottom = topAnchor + contentWidth + stripCellSize,
                )
            }
        }
    }

    private fun frameFromIdealEdges(left: Float, top: Float, right: Float, bottom: Float): CallGridCellFrame =
        CallGridCellFrame(
            left = left.roundToInt(),
            top = top.roundToInt(),
            right = right.roundToInt(),
            bottom = bottom.roundToInt(),
        )
}
