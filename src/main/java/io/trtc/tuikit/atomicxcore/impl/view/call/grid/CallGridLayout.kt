/*
 * Arranges its child views into call tiles, using frames that CallGridGeometryCalculator derives
 * from the measured size, the screen metrics, the density, the child count and showLargeViewIndex.
 * onMeasure computes that geometry and sizes each child to its frame. onLayout then places the
 * children, copies the rows, columns, focus flag, caption offset and content bounds into public
 * fields, rounds the tile corners that lie on the outer edge of the content, and fires
 * onGeometryChanged. The child order comes from submitOrder once it has been called, and from the
 * ViewGroup's own child order before that. After the first layout, any size change animates the
 * children to their new frames.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call.grid

import android.content.Context
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import kotlin.math.abs

/**
 * Grid layout for call video views.
 *
 * Features:
 * - Automatic grid calculation based on participant count.
 * - Dynamic corner radius for outer rounded corners.
 */
class CallGridLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    companion object {
        /**
         * Sentinel for "no large view". It is the default for showLargeViewIndex and is also used
         * for the initial geometry.
         */
        const val DEFAULT_INDEX = -99

        /**
         * These are distinct bits, so they can be ORed into one mask. For example, a lone tile
         * touching all four content edges gets 1|2|8|4 = 15.
         */
        private const val CORNER_TOP_LEFT = 1
        private const val CORNER_TOP_RIGHT = 2
        private const val CORNER_BOTTOM_LEFT = 8  // 0x8
        private const val CORNER_BOTTOM_RIGHT = 4 // 0x4

        private const val CORNER_RADIUS_DP = 12f
        private const val SIZE_TRANSITION_DURATION_MS = 250L
    }

    /** Index to show in large view mode (-99 for normal grid mode). */
    var showLargeViewIndex: Int = DEFAULT_INDEX
        set(value) {
            // Skips the layout pass when the index is set to the value it already has.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /** Number of rows in the grid. */
    var rows: Int = 0
        private set

    /** Number of columns in the grid. */
    var columns: Int = 0
        private set

    /** Whether the computed geometry is in focus mode. */
    var isFocusMode: Boolean = false
        private set

    /** Measured content bounds of the grid inside this layout. */
    val contentFrame = Rect()

    /** Top offset of captions. */
    var captionTopPx: Int = 0
        private set

    /** Callback fired after geometry has been applied to the views. */
    var onGeometryChanged: ((CallGridLayout) -> Unit)? = null

    /**
     * Computed for zero size and zero children, so hit tests and layout have a geometry to read
     * before the first measure.
     */
    private var geometry: CallGridGeometry =
        CallGridGeometryCalculator.calculate(0, 0, 0, 0, 1f, 0, DEFAULT_INDEX)
    /**
     * Becomes true at the end of the first onLayout and stays true. It gates the resize animation.
     */
    private var hasCompletedLayout = false
    private var orderedChildren: List<View> = emptyList()
    /**
     * After the first submitOrder call, the ViewGroup's child order is no longer used. No path
     * shown here resets this flag.
     */
    private var hasExplicitOrder = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val metrics = resources.displayMetrics

        val childViews = orderedViews()
        // When the spec height is 0, the screen height is used instead so that rows still get a
        // usable height.
        geometry = CallGridGeometryCalculator.calculate(
            widthSize,
            if (heightSize > 0) heightSize else metrics.heightPixels,
            metrics.widthPixels,
            metrics.heightPixels,
            metrics.density,
            childViews.size,
            showLargeViewIndex,
        )

        // Each child is measured exactly to its frame, so its measured size matches the bounds
        // onLayout gives it.
        childViews.forEachIndexed { index, child ->
            val frame = geometry.frames[index]
            child.measure(
                MeasureSpec.makeMeasureSpec(frame.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(frame.height, MeasureSpec.EXACTLY),
            )
        }

        // With UNSPECIFIED, the layout wraps to the bottom of the grid content. With EXACTLY or
        // AT_MOST, it takes the full spec height.
        val measuredHeight = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> geometry.contentBottom
            else -> heightSize
        }
        // Keeps the measured height at least 1 px, even when there is no content.
        setMeasuredDimension(widthSize, measuredHeight.coerceAtLeast(1))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val childViews = orderedViews()
        childViews.forEachIndexed { index, child ->
            val frame = geometry.frames[index]
            child.layout(frame.left, frame.top, frame.right, frame.bottom)
        }

        // The public fields are refreshed here, before the callback, so listeners read the
        // geometry that was just applied.
        contentFrame.set(
            geometry.contentLeft,
            geometry.contentTop,
            geometry.contentRight,
            geometry.contentBottom,
        )
        rows = geometry.rows
        columns = geometry.columns
        isFocusMode = geometry.isFocusMode
        captionTopPx = geometry.captionTop

        // Must run after contentFrame is set, because each mask compares a tile's frame to
        // contentFrame's edges.
        applyCornerMasks(childViews)
        hasCompletedLayout = true
        onGeometryChanged?.invoke(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Does nothing before the first layout and when the size did not actually change.
        if (!hasCompletedLayout || (w == oldw && h == oldh)) return
        // Captures the current bounds so the next layout pass animates every child to its new
        // frame over 250 ms.
        TransitionManager.beginDelayedTransition(this, ChangeBounds().setDuration(SIZE_TRANSITION_DURATION_MS))
    }

    /**
     * Provides participant order that matches the view order used for geometry.
     */
    fun submitOrder(ordered: List<View>) {
        hasExplicitOrder = true
        // Takes a copy, so later changes to the caller's list do not reorder the grid.
        orderedChildren = ArrayList(ordered)
        requestLayout()
    }

    /**
     * Returns true when the given point lands on a visible participant cell.
     */
    fun containsParticipantAt(x: Float, y: Float): Boolean {
        val childViews = orderedViews()
        // The hit test is half-open: left and top are inclusive, right and bottom are exclusive. A
        // point on a shared border therefore counts for the cell that starts there. Views that are
        // not VISIBLE never match.
        return geometry.frames.indices.any { index ->
            val frame = geometry.frames[index]
            childViews[index].visibility == VISIBLE &&
                x >= frame.left &&
                x < frame.right &&
                y >= frame.top &&
                y < frame.bottom
        }
    }

    private fun applyCornerMasks(childViews: List<View>) {
        // With an empty content frame there are no outer corners, so the children's outlines are
        // left untouched.
        if (contentFrame.isEmpty) return
        val radiusPx = dp(CORNER_RADIUS_DP).toFloat()

        childViews.forEachIndexed { index, child ->
            val frame = geometry.frames[index]
            val rect = Rect(frame.left, frame.top, frame.right, frame.bottom)
            var mask = 0

            // In a 2×2 grid, the upper-left tile matches only this check and gets mask 1. A
            // full-width top tile would also match the next check and get 1|2 = 3.
            if (near(rect.left, contentFrame.left) && near(rect.top, contentFrame.top)) {
                mask = mask or CORNER_TOP_LEFT
            }
            if (near(rect.right, contentFrame.right) && near(rect.top, contentFrame.top)) {
                mask = mask or CORNER_TOP_RIGHT
            }
            if (near(rect.left, contentFrame.left) && near(rect.bottom, contentFrame.bottom)) {
                mask = mask or CORNER_BOTTOM_LEFT
            }
            if (near(rect.right, contentFrame.right) && near(rect.bottom, contentFrame.bottom)) {
                mask = mask or CORNER_BOTTOM_RIGHT
            }

            child.outlineProvider = RoundedCornerOutlineProvider(mask, radiusPx)
            // Inner tiles with mask 0 do not clip, and their outline is a plain rectangle.
            child.clipToOutline = mask != 0
        }
    }

    private fun orderedViews(): List<View> {
        if (hasExplicitOrder) return orderedChildren
        val result = ArrayList<View>(childCount)
        for (index in 0 until childCount) {
            result.add(getChildAt(index))
        }
        return result
    }


    /**
     * Rounds to the nearest pixel. For example, 12 dp at density 2.75 gives 33 + 0.5 = 33.5, which
     * truncates to 33 px.
     */
    private fun dp(value: Float): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * For Int values, a difference below 1 means the two edges are exactly equal.
     */
    private fun near(a: Int, b: Int): Boolean = abs(a - b) < 1

    class RoundedCornerOutlineProvider(
        private val cornerMask: Int,
        private val radiusPx: Float,
    ) : ViewOutlineProvider() {
        /**
         * Reused on every getOutline call to avoid allocating a new path and rect each time.
         */
        private val path = Path()
        private val rect = RectF()

        override fun getOutline(view: View, outline: Outline) {
            if (cornerMask == 0) {
                outline.setRect(0, 0, view.width, view.height)
                return
            }

            path.reset()
            rect.set(0f, 0f, view.width.toFloat(), view.height.toFloat())
            // The radii hold (x, y) pairs in the order top-left, top-right, bottom-right,
            // bottom-left. That is why bottom-right fills slots 4 and 5.
            val radii = FloatArray(8)
            if ((cornerMask and CORNER_TOP_LEFT) != 0) { radii[0] = radiusPx; radii[1] = radiusPx }
            if ((cornerMask and CORNER_TOP_RIGHT) != 0) { radii[2] = radiusPx; radii[3] = radiusPx }
            if ((cornerMask and CORNER_BOTTOM_RIGHT) != 0) { radii[4] = radiusPx; radii[5] = radiusPx }
            if ((cornerMask and CORNER_BOTTOM_LEFT) != 0) { radii[6] = radiusPx; radii[7] = radiusPx }
            path.addRoundRect(rect, radii, Path.Direction.CW)
            outline.setConvexPath(path)
        }
    }
}
