/*
 * Draws a rounded speech bubble with a downward arrow behind a column that holds a scrollable text
 * area above a row with the waveform and the duration label. Callers push state in through the
 * setters: color, power level, duration, recognized text, arrow anchor and expanded mode. Each
 * setter updates only the child views or fields it owns, then invalidates or requests layout.
 * setExpanded switches between a compact collapsed layout and an expanded one that shows the text,
 * and setRecognizedText uses that mode to decide whether to auto-scroll.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.chat.uikit.R

internal class RecognitionBubbleView(context: Context) : FrameLayout(context) {
    private val density = context.resources.displayMetrics.density
    private val bubblePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val path = Path()
    private val cornerRadius = 12f * density
    private val arrowHeight = 8f * density
    private val arrowHalfWidth = 8f * density

    /**
     * Starts at 0 while the paint starts at Paint's default black, so setBubbleColor compares both
     * values and even a first call with 0 reaches the paint.
     */
    private var bubbleColor = 0
    /**
     * Null until setArrowCenterX is called, and onDraw centers the arrow while it is null; it is
     * in this view's own x pixels.
     */
    private var arrowCenterX: Float? = null
    private var expanded = false
    private var recognizedText = ""
    private val placeholderText = context.getString(R.string.message_input_realtime_transcribing)

    private val textView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        includeFontPadding = false
        setLineSpacing(4f * density, 1f)
    }
    /**
     * GONE by default, and only setExpanded(true) shows it; its height cap comes from
     * setMaxContentHeight.
     */
    private val textScrollView = MaxHeightScrollView(context).apply {
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
        visibility = GONE
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
    private val waveformView = RecorderWaveformView(context)
    private val durationView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        includeFontPadding = false
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        text = AudioRecorderDurationTextPolicy.formatDuration(null)
    }
    private val bottomRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val contentColumn = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }

    init {
        // A ViewGroup skips onDraw by default, and without this call the bubble shape would never
        // be painted.
        setWillNotDraw(false)
        // recognizedText is still empty here, so the placeholder is shown at reduced alpha from
        // the start.
        applyTextContent()
        // This is the collapsed waveform size; setExpanded narrows the width to 40dp and restores
        // 96dp.
        bottomRow.addView(waveformView, LinearLayout.LayoutParams((96f * density).toInt(), (20f * density).toInt()))
        bottomRow.addView(
            durationView,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = (8f * density).toInt()
            }
        )
        contentColumn.addView(textScrollView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        contentColumn.addView(
            bottomRow,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )
        addView(contentColumn, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        applyContentPadding()
    }

    fun setBubbleColor(value: Int) {
        if (bubbleColor == value && bubblePaint.color == value) return
        bubbleColor = value
        bubblePaint.color = value
        invalidate()
    }

    fun setContentColor(value: Int) {
        textView.setTextColor(value)
        durationView.setTextColor(value)
        waveformView.setBarColor(value)
    }

    /**
     * Passed on as is; the waveform clamps it to 0..100 and shows it on its next animation frame.
     */
    fun setPowerLevel(level: Int) {
        waveformView.setPowerLevel(level)
    }

    fun setDuration(durationMs: Int?) {
        durationView.text = AudioRecorderDurationTextPolicy.formatDuration(durationMs)
    }

    fun setMaxContentHeight(value: Int) {
        textScrollView.setMaxHeightPx(value)
    }

    fun setRecognizedText(value: String) {
        // Identical text returns early, so repeated equal results neither reset the text nor
        // scroll again.
        if (recognizedText == value) return
        recognizedText = value
        applyTextContent()
        // The scroll is posted because the new text is not laid out yet, and fullScroll run now
        // would use the old content height and stop short of the last line. In collapsed mode the
        // scroll view is GONE, so nothing scrolls.
        if (value.isNotEmpty() && textScrollView.visibility == VISIBLE) {
            textScrollView.post { textScrollView.fullScroll(FOCUS_DOWN) }
        }
    }

    private fun applyTextContent() {
        val showPlaceholder = recognizedText.isEmpty()
        textView.text = if (showPlaceholder) placeholderText else recognizedText
        // Empty text shows the placeholder at 0.6 alpha, and any real text shows at full opacity.
        textView.alpha = if (showPlaceholder) PLACEHOLDER_ALPHA else 1f
    }

    fun setArrowCenterX(value: Float) {
        if (arrowCenterX == value) return
        arrowCenterX = value
        invalidate()
    }

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        // Expanded shows the text area, hides the duration, moves the bottom row to the end and
        // narrows the waveform to 40dp; collapsed reverses all four. bottomRow's params are
        // changed in place and take effect through the requestLayout below.
        textScrollView.visibility = if (value) VISIBLE else GONE
        durationView.visibility = if (value) GONE else VISIBLE
        (bottomRow.layoutParams as LinearLayout.LayoutParams).gravity =
            if (value) Gravity.END else Gravity.CENTER_HORIZONTAL
        waveformView.layoutParams = waveformView.layoutParams.apply {
            width = ((if (value) 40f else 96f) * density).toInt()
        }
        requestLayout()
    }

    override fun onDraw(canvas: Canvas) {
        // The bottom arrowHeight pixels hold the arrow, so the body rectangle ends above them; a
        // view no taller than the arrow draws nothing.
        val bodyBottom = height - arrowHeight
        if (bodyBottom <= 0f) return

        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), bodyBottom), cornerRadius, cornerRadius, Path.Direction.CW)

        // Keep the arrow clear of the rounded corners; centered when no anchor is set.
        val centerX = (arrowCenterX ?: width / 2f).coerceIn(
            cornerRadius + arrowHalfWidth,
            (width - cornerRadius - arrowHalfWidth).coerceAtLeast(0f)
        )
        // Example at density 2: a 24px corner plus a 16px half-width gives a 40px margin, so in a
        // 300px-wide view an anchor of 10 becomes 40 and 290 becomes 260.
        path.moveTo(centerX - arrowHalfWidth, bodyBottom)
        path.lineTo(centerX, height.toFloat())
        path.lineTo(centerX + arrowHalfWidth, bodyBottom)
        path.close()
        // Body and arrow are filled as one path in one color; children are drawn after onDraw, so
        // they sit on top of the bubble.
        canvas.drawPath(path, bubblePaint)
        super.onDraw(canvas)
    }

    private fun applyContentPadding() {
        val horizontal = (16f * density).toInt()
        val vertical = (12f * density).toInt()
        // The bottom padding adds arrowHeight so children end above the arrow area that onDraw
        // reserves; at density 2 that is 32px on the sides, 24px on top and 40px at the bottom.
        setPaddingRelative(horizontal, vertical, horizontal, vertical + arrowHeight.toInt())
    }

    private companion object {
        const val PLACEHOLDER_ALPHA = 0.6f
    }
}
