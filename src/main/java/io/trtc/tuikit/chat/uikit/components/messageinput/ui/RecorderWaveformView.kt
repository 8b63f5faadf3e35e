/*
 * Animates a row of 20 rounded vertical bars that rise and fall like a voice waveform. Each bar's
 * height follows the absolute value of a sine wave with its own phase and frequency, scaled by the
 * latest power level. While the view is attached, an endless ValueAnimator invalidates it on every
 * frame. The animated fraction itself is unused, because onDraw reads the elapsed time from
 * System.nanoTime.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

internal class RecorderWaveformView(context: Context) : View(context) {
    private val density = context.resources.displayMetrics.density
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // Transparent until setBarColor is called, so the bars are invisible before then.
        color = Color.TRANSPARENT
    }

    private var powerLevel = 0
    private var animator: ValueAnimator? = null
    /**
     * This is the zero point for elapsed seconds in onDraw, so the wave position depends only on
     * the time since construction and not on when the animator last restarted.
     */
    private val startTimeNanos = System.nanoTime()
    private val phases: FloatArray
    private val freqs: FloatArray
    private val totalBars = 20

    init {
        // Fixed seed so every bar keeps the same phase and frequency across instances.
        val random = Random(20260421L)
        phases = FloatArray(totalBars) { random.nextFloat() * (2f * PI.toFloat()) }
        // Phases span 0..2π and frequencies fall in 2.4..5.6 rad/s, so with abs() each bar pulses
        // with a period of π/freq, about 0.56 to 1.3 seconds.
        freqs = FloatArray(totalBars) { 2.4f + random.nextFloat() * 3.2f }
    }

    fun setBarColor(value: Int) {
        barPaint.color = value
        invalidate()
    }

    fun setPowerLevel(level: Int) {
        // Only stored, with no invalidate; the next animator frame draws the new level.
        powerLevel = level.coerceIn(0, 100)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Any earlier animator is cancelled first, so an attach without a matching detach cannot
        // leave two running.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { invalidate() }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the per-frame invalidation while the view is off screen.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val barWidth = 2.5f * density
        val gap = 2.5f * density
        val layout = AudioRecorderWaveformLayoutPolicy.calculate(
            width.toFloat(),
            totalBars,
            barWidth,
            gap
        )
        val time = (System.nanoTime() - startTimeNanos) / 1_000_000_000.0
        // Maps power 0..100 to a 0.45..1.0 factor, so the bars keep moving even in silence.
        // Example: at height 40px and level 50, speech is 0.725 and drivenRange is 20*0.9*0.725 =
        // 13.05px, added to the 3dp base at the wave's peak.
        val speech = 0.45f + (powerLevel / 100f) * 0.55f
        val drivenRange = (height / 2f) * 0.9f * speech
        val baseHeight = 3f * density
        val midY = height / 2f
        repeat(totalBars) { index ->
            val wave = abs(sin(time * freqs[index] + phases[index])).toFloat()
            val barHeight = baseHeight + drivenRange * wave
            // startX comes from the layout policy, and the bars then step by barWidth + gap; a
            // corner radius of half the width fully rounds their ends.
            val left = layout.startX + index * (barWidth + gap)
            val top = midY - barHeight / 2f
            canvas.drawRoundRect(
                left,
                top,
                left + barWidth,
                midY + barHeight / 2f,
                barWidth / 2f,
                barWidth / 2f,
                barPaint
            )
        }
    }
}
