/*
 * Builds a vertical diagnostics panel in code, with a monospace status line on top and, below it,
 * a scroll view whose log text takes all the remaining height. setStatus replaces the header text
 * at any time. appendLog stamps each message with the wall-clock time, keeps a bounded list,
 * rewrites the whole log text and then scrolls to the bottom. Both methods change views, so they
 * belong on the UI thread.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui

import android.content.Context
import android.graphics.Typeface
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Diagnostics overlay for the AI call screen. Shows a status header and a
 * scrollable, timestamped event log. Plain programmatic views (no XML).
 */
class DebugOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val statusView: TextView
    private val logView: TextView
    private val logScroller: ScrollView

    /**
     * Formatted log lines in order, oldest first, capped at MAX_LINES by appendLog.
     */
    private val lines = ArrayList<String>()
    /**
     * Time with milliseconds, for example 14:03:07.412, placed before each message.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    init {
        orientation = VERTICAL
        setBackgroundColor(BACKGROUND)
        val pad = dp(10)
        setPadding(pad, pad, pad, pad)

        statusView = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(COLOR_STATUS)
            textSize = 11f
            setLineSpacing(0f, 1.15f)
        }
        addView(statusView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        logScroller = ScrollView(context).apply { isFillViewport = true }
        logView = TextView(context).apply {
            typeface = Typeface.MONOSPACE
            setTextColor(COLOR_LOG)
            textSize = 10f
            setLineSpacing(0f, 1.1f)
            movementMethod = ScrollingMovementMethod.getInstance()
        }
        logScroller.addView(
            logView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        )

        // A height of 0 with weight 1 lets the log fill whatever height the status line leaves.
        val logParams = LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(8)
        }
        addView(logScroller, logParams)
    }

    /** Replaces the status line. */
    fun setStatus(text: String) {
        statusView.text = text
    }

    /** Appends a timestamped log line, keeping only the most recent entries. */
    fun appendLog(message: String) {
        val line = "${timeFormat.format(Date())}  $message"
        lines.add(line)
        // With 80 lines held, the 81st append removes the oldest, so the list stays at 80.
        while (lines.size > MAX_LINES) {
            lines.removeAt(0)
        }
        // The whole text is rebuilt from the list on every append.
        logView.text = lines.joinToString("\n")
        // Posted so the scroll runs after the new text is laid out; scrolling right away would use
        // the old content height.
        logScroller.post { logScroller.fullScroll(FOCUS_DOWN) }
    }

    /**
     * Converts dp to pixels by screen density and truncates, so 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    companion object {
        private const val MAX_LINES = 80
        private const val BACKGROUND = 0xCC0B0E12.toInt()
        private const val COLOR_STATUS = 0xFF7EE0D8.toInt()
        private const val COLOR_LOG = 0xFFE6E8EB.toInt()
    }
}
