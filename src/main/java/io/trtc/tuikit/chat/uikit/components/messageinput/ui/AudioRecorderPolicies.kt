/*
 * Holds the audio recorder's plain decision and layout rules, plus small views and a dialog used
 * by its overlay. The policy objects are pure functions over coordinates and milliseconds: release
 * hit testing, the countdown before the cap, duration text and waveform centring. The gradient
 * view builds its shader lazily at draw time, and the dialog remembers in process memory that it
 * has been shown.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import android.widget.ScrollView
import io.trtc.tuikit.chat.uikit.R

/** A hit area in the overlay's coordinates. */
data class AudioRecorderGestureTarget(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * The area is half-open: the right and bottom borders fall outside, and a target with zero or
     * negative size never contains a point, which disables it.
     */
    fun contains(x: Float, y: Float): Boolean =
        width > 0 && height > 0 && x >= left && x < left + width && y >= top && y < top + height
}

object AudioRecorderGesturePolicy {
    /** The last seconds before the cap are counted down. */
    const val COUNTDOWN_SECONDS = 10

    /** Releasing over cancel cancels, over transcribe transcribes, anywhere else sends. */
    fun decideReleaseAction(
        pointX: Float,
        pointY: Float,
        cancelTarget: AudioRecorderGestureTarget,
        transcribeTarget: AudioRecorderGestureTarget,
    ): AudioRecorderReleaseAction = when {
        // Cancel is tested first, so where the targets overlap, release cancels.
        cancelTarget.contains(pointX, pointY) -> AudioRecorderReleaseAction.CANCEL
        transcribeTarget.contains(pointX, pointY) -> AudioRecorderReleaseAction.TRANSCRIBE
        else -> AudioRecorderReleaseAction.SEND_AUDIO
    }

    /** Whole seconds left when fewer than [COUNTDOWN_SECONDS] remain, else null. */
    fun remainingSecondsBeforeAutoStop(durationMs: Int, maxDurationMs: Int): Int? {
        val remainingMs = maxDurationMs - durationMs
        // At exactly 10000 ms left, the countdown already shows 10; with a 60000 ms cap, 49999 ms
        // recorded returns null.
        if (remainingMs > COUNTDOWN_SECONDS * 1000) return null
        // Rounds up to whole seconds: 9500 ms left gives 10. Past the cap, -1000 ms becomes
        // (−1)/1000 = 0, and the floor keeps any result at 0 or above.
        return ((remainingMs + 999) / 1000).coerceAtLeast(0)
    }
}

object AudioRecorderDurationTextPolicy {
    /** "m:ss"; null reads as 0. */
    fun formatDuration(durationMs: Int?): String {
        // Negative input shows as 0:00; 125400 ms gives "2:05". Minutes are not wrapped into
        // hours, so 3600 s gives "60:00".
        val seconds = (durationMs ?: 0).coerceAtLeast(0) / 1000
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }
}

object AudioRecorderWaveformLayoutPolicy {
    data class Layout(val startX: Float, val contentWidth: Float)

    /** Centres [bars] bars of [barWidth] with [gap] between them in [width]. */
    fun calculate(width: Float, bars: Int, barWidth: Float, gap: Float): Layout {
        /**
         * For example, 10 bars of 4 px with 2 px gaps are 58 px wide, so in 300 px they start at
         * 121.
         */
        val content = if (bars <= 0) 0f else bars * barWidth + (bars - 1) * gap
        /**
         * Content wider than the width starts at 0 and overflows on the right, not the left.
         */
        return Layout(startX = ((width - content) / 2f).coerceAtLeast(0f), contentWidth = content)
    }
}

enum class GradientDirection {
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP,
}

/**
 * colors and stops go straight to LinearGradient, which rejects arrays of different lengths.
 */
data class OverlayGradientSpec(
    val colors: IntArray,
    val stops: FloatArray,
    val direction: GradientDirection,
)

/** Paints a vertical multi-stop gradient over its whole area. */
class OverlayGradientBackgroundView(context: Context) : View(context) {
    private val paint = Paint()
    private var spec: OverlayGradientSpec? = null

    fun setGradientSpec(value: OverlayGradientSpec) {
        spec = value
        // Clearing the shader makes the next onDraw rebuild it from the new spec.
        paint.shader = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val current = spec ?: return
        if (paint.shader == null) {
            // TOP_TO_BOTTOM puts the first color at y 0; BOTTOM_TO_TOP mirrors it, so the first
            // color sits at the bottom edge.
            val top = current.direction == GradientDirection.TOP_TO_BOTTOM
            paint.shader = LinearGradient(
                0f, if (top) 0f else height.toFloat(), 0f, if (top) height.toFloat() else 0f,
                current.colors, current.stops, Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The shader bakes in the height, so a resize forces a rebuild.
        paint.shader = null
    }
}

/** A scroll view that stops growing at a maximum height. */
class MaxHeightScrollView(context: Context) : ScrollView(context) {
    /**
     * 0 or less means no cap, and the parent's height spec is used as given.
     */
    private var maxHeightPx = 0

    fun setMaxHeightPx(value: Int) {
        maxHeightPx = value
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST lets the content be shorter than the cap but never taller.
        val spec = if (maxHeightPx > 0) MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, spec)
    }
}

/** Tells once per process that speech recognition is not available (IM error 140008). */
object AsrServiceUnavailableDialog {
    private var shown = false

    fun showOnce(context: Context): Boolean {
        // The flag is set before the dialog is shown and is never reset, so only the first call
        // per process shows it and returns true.
        if (shown) return false
        shown = true
        AlertDialog.Builder(context)
            .setTitle(R.string.message_input_asr_unavailable_title)
            .setMessage(R.string.message_input_asr_unavailable_content)
            .setPositiveButton(R.string.message_input_confirm, null)
            .show()
        return true
    }
}
