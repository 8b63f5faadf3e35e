/*
 * Animates a decoded Movie inside an ImageView by reposting a main-thread tick about every 16 ms.
 * Each tick sets the movie time and invalidates the host view, and draw then paints that frame
 * scaled to fit. attachTo starts the loop and registers a window attach listener. That listener
 * resets the shared isRunning, startTime and hostView fields when the view leaves or rejoins a
 * window.
 */
package io.trtc.tuikit.atomicxcore.impl.extension

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView

/**
 * Movie-based GIF drawable; frame ticks drive the shown frame.
 */
internal class GifDrawable(private val movie: Movie, imageView: ImageView? = null) : Drawable() {

    /**
     * Gates frameTick, so clearing it ends the loop at the next tick even if a post is still
     * queued.
     */
    private var isRunning = false
    private var startTime = 0L
    private var hostView: ImageView? = null
    private val handler = Handler(Looper.getMainLooper())
    private val frameTick: Runnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val now = SystemClock.uptimeMillis()
            val duration = movie.duration()
            // Time wraps within one loop: with a 1000 ms duration and 2350 ms elapsed, the frame
            // time is 350. A zero duration pins frame 0.
            val relTime = if (duration > 0) ((now - startTime) % duration).toInt() else 0
            movie.setTime(relTime)
            hostView?.invalidate()
            handler.postDelayed(this, 16)
        }
    }

    init {
        // Bounds start at the movie's own size, so the drawable has a usable area before a view
        // resizes it.
        setBounds(0, 0, movie.width(), movie.height())
        imageView?.let { attachTo(it) }
    }

    /** Attach a host view; starts playing. */
    fun attachTo(imageView: ImageView) {
        hostView = imageView
        startTime = SystemClock.uptimeMillis()
        isRunning = true
        handler.post(frameTick)
        imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A drawable that the view no longer shows stops listening instead of restarting.
                if (imageView.drawable !== this@GifDrawable) return imageView.removeOnAttachStateChangeListener(this)
                hostView = imageView
                if (!isRunning) {
                    isRunning = true
                    // Resetting startTime makes playback begin again from the first frame.
                    startTime = SystemClock.uptimeMillis()
                    handler.post(frameTick)
                }
            }

            // Detaching stops ticks and drops the view reference; reattaching restores both.
            override fun onViewDetachedFromWindow(v: View) {
                isRunning = false
                handler.removeCallbacks(frameTick)
                hostView = null
            }
        })
    }

    override fun draw(canvas: Canvas) {
        val bounds = getBounds()
        if (bounds.isEmpty) return

        // Fit-center scaling keeps the aspect ratio: 200x100 bounds and a 100x100 movie give
        // scales 2 and 1, so scale is 1 and the frame is drawn at offset (50, 0). coerceAtLeast(1)
        // avoids dividing by a zero movie size.
        val scaleX = bounds.width().toFloat() / movie.width().coerceAtLeast(1)
        val scaleY = bounds.height().toFloat() / movie.height().coerceAtLeast(1)
        val scale = minOf(scaleX, scaleY)

        val drawWidth = movie.width() * scale
        val drawHeight = movie.height() * scale
        val offsetX = (bounds.width() - drawWidth) / 2
        val offsetY = (bounds.height() - drawHeight) / 2

        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = movie.width()
    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
    }
}
