/*
 * Shows a drawable through a fitted base matrix combined with a user zoom matrix, so a zoom scale
 * of 1 means fitted and centred. Pinch, double tap and drag all edit the zoom matrix, and each
 * then calls apply(), which pulls the image back into view and pushes the combined matrix to the
 * ImageView. Loading a drawable or resizing rebuilds the base matrix and clears the zoom. The
 * touch handler tells the parent whether it may take the gesture: not while zoomed, and again at a
 * horizontal edge when that is allowed.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer.ui.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * An ImageView that zooms: pinch, double tap through the scale levels, drag while zoomed. The
 * image is fitted and centred at scale 1. At an edge, a drag goes to the parent (page swipe) when
 * allowed.
 */
@SuppressLint("AppCompatCustomView", "ClickableViewAccessibility")
class PhotoView(context: Context) : ImageView(context) {
    fun interface OnPhotoTapListener {
        fun onPhotoTap(view: ImageView, x: Float, y: Float)
    }

    /**
     * baseMatrix fits the drawable into the view, zoomMatrix holds the user's zoom and pan in view
     * coordinates, and drawMatrix is scratch space for base followed by zoom.
     */
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    /**
     * Scale levels are relative to the fitted size, not to the drawable's pixels.
     */
    private var minScale = 1f
    private var midScale = 1.75f
    private var maxScale = 3f
    private var allowParentInterceptOnEdge = true
    private var photoTapListener: OnPhotoTapListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The new total scale is clamped, then turned into a relative factor; for example, at
            // scale 2.8 with a pinch factor of 1.2, 3.36 becomes 3 and the factor is about 1.071.
            val target = (getScale() * detector.scaleFactor).coerceIn(minScale, maxScale)
            val factor = target / getScale()
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            apply()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = displayRect() ?: return false
            // Reports the tap as a fraction of the displayed image: with the image at left 0 and
            // width 1000, a tap at x 250 gives 0.25. Taps on the letterbox outside the image give
            // values outside 0..1.
            photoTapListener?.onPhotoTap(this@PhotoView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            val scale = getScale()
            val next = when {
                // With the default levels, double taps cycle 1 → 1.75 → 3 → 1. The 0.01 margin
                // keeps float drift such as 1.7499 from counting as below the middle level.
                scale < midScale - 0.01f -> midScale
                scale < maxScale - 0.01f -> maxScale
                else -> minScale
            }
            setScale(next, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // A drag during a pinch is ignored, so the scale detector alone moves the image.
            if (scaleDetector.isInProgress) return false
            // GestureDetector gives the distance as the previous position minus the current one,
            // so negating it makes the image follow the finger.
            zoomMatrix.postTranslate(-dx, -dy)
            val atEdge = apply()
            // An image no wider than the view always counts as at an edge, so at the fitted scale
            // a horizontal swipe is handed back to the parent.
            if (allowParentInterceptOnEdge && atEdge) parent?.requestDisallowInterceptTouchEvent(false)
            return true
        }
    })

    init {
        // The scale type is forced to MATRIX here and in the override below, because imageMatrix
        // only takes effect in that mode.
        super.setScaleType(ScaleType.MATRIX)
    }

    override fun setScaleType(scaleType: ScaleType?) {
        super.setScaleType(ScaleType.MATRIX)
    }

    fun setAllowParentInterceptOnEdge(allow: Boolean) {
        allowParentInterceptOnEdge = allow
    }

    fun setScaleLevels(minimumScale: Float, mediumScale: Float, maximumScale: Float) {
        // Levels must be strictly increasing, otherwise require throws IllegalArgumentException.
        require(minimumScale < mediumScale && mediumScale < maximumScale)
        minScale = minimumScale
        midScale = mediumScale
        maxScale = maximumScale
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        photoTapListener = listener
    }

    /**
     * Reads only the x scale of the zoom matrix, which equals the uniform zoom because only
     * uniform scales and translations are ever posted.
     */
    fun getScale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    fun setScale(scale: Float, animate: Boolean) {
        setScale(scale, width / 2f, height / 2f)
    }

    private fun setScale(scale: Float, focusX: Float, focusY: Float) {
        // Clamped like a pinch, then posted as a factor relative to the current scale around the
        // focus point.
        val target = scale.coerceIn(minScale, maxScale)
        val factor = target / getScale()
        zoomMatrix.postScale(factor, factor, focusX, focusY)
        apply()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On a new touch, the parent is forbidden to intercept only while zoomed past the minimum;
        // onScroll may allow it again at an edge.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(getScale() > minScale)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Always returns true, so the view keeps receiving the rest of the gesture.
        return true
    }

    private fun resetMatrix() {
        val d = drawable ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        // Before layout, width and height are 0, and drawables without an intrinsic size report
        // -1. Both cases are skipped, and onSizeChanged or a later drawable retries.
        if (vw <= 0 || vh <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        // ScaleToFit.CENTER keeps the aspect ratio: a 2000×1000 image in a 1000×1500 view is
        // scaled by 0.5 to 1000×500 and offset 500 from the top.
        baseMatrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, vw, vh),
            Matrix.ScaleToFit.CENTER,
        )
        zoomMatrix.reset()
        apply()
    }

    private fun displayRect(): RectF? {
        val d = drawable ?: return null
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.set(baseMatrix)
        // postConcat applies the zoom after the base fit, so the zoom works in view pixels.
        drawMatrix.postConcat(zoomMatrix)
        drawMatrix.mapRect(rect)
        return rect
    }

    /** Keeps the image on screen; returns whether it touches a horizontal edge. */
    private fun apply(): Boolean {
        // With no drawable there is nothing to clamp, and the method reports an edge, so the
        // parent may intercept.
        val rect = displayRect() ?: return true
        var dx = 0f
        var dy = 0f
        var atEdge = false
        val vw = width.toFloat()
        val vh = height.toFloat()
        // A narrower image is centred; a wider one is shifted only if a gap opens at one side. For
        // example, in a 1000 px view, a rect from 50 to 2050 gets dx = -50.
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2 - rect.left
            atEdge = true
        } else if (rect.left > 0) {
            dx = -rect.left
            atEdge = true
        } else if (rect.right < vw) {
            dx = vw - rect.right
            atEdge = true
        }
        // The vertical axis is clamped the same way but never sets atEdge, so vertical limits
        // never hand the gesture to the parent.
        if (rect.height() <= vh) {
            dy = (vh - rect.height()) / 2 - rect.top
        } else if (rect.top > 0) {
            dy = -rect.top
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom
        }
        // The correction is stored in the zoom matrix itself, so later gestures start from the
        // clamped position.
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        imageMatrix = drawMatrix
        return atEdge
    }
}
