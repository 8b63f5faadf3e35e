/*
 * Builds a panel of three sliders (whiteness, smooth, ruddy) kept in two-way sync with the shared
 * BaseBeautyStore. Each SliderRow starts from the store's current level. A user drag pushes the
 * new level into the store through the row's onChange. While the panel is attached, a coroutine
 * collects the store's three level flows and writes them back into the rows. SliderRow's syncing
 * flag keeps those writes from reaching the store again, and detaching cancels the collector.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallPanelHeader
import com.tencent.qcloud.tuikit.tuicallkit.common.dp

import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class BeautyPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val whitenessRow: SliderRow
    private val smoothRow: SliderRow
    private val ruddyRow: SliderRow
    /**
     * Holds the collector started in subscribeState; it is null before the first attach and after
     * each detach.
     */
    private var subscribeJob: Job? = null

    init {
        orientation = VERTICAL
        val state = BaseBeautyStore.shared().baseBeautyState

        addView(CallPanelHeader.create(context, context.getString(R.string.tuicallkit_panel_beauty_title)))

        // Each slider starts from the flow's current value, so it shows the right level before
        // attach; later store changes arrive through subscribeState.
        whitenessRow = SliderRow(context, context.getString(R.string.tuicallkit_beauty_whiteness), state.whitenessLevel.value.toFloat())
        smoothRow = SliderRow(context, context.getString(R.string.tuicallkit_beauty_smooth), state.smoothLevel.value.toFloat())
        ruddyRow = SliderRow(context, context.getString(R.string.tuicallkit_beauty_ruddy), state.ruddyLevel.value.toFloat())

        // These run only for user drags and pass the slider's whole-number progress as a Float, so
        // dragging whiteness to 6 calls setWhitenessLevel(6f).
        whitenessRow.onChange = { BaseBeautyStore.shared().setWhitenessLevel(it) }
        smoothRow.onChange = { BaseBeautyStore.shared().setSmoothLevel(it) }
        ruddyRow.onChange = { BaseBeautyStore.shared().setRuddyLevel(it) }

        for (row in listOf(whitenessRow, smoothRow, ruddyRow)) {
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = 20.dp(context); marginEnd = 20.dp(context)
                topMargin = 18.dp(context)
            }
            addView(row, lp)
        }

        // bottom spacer
        addView(View(context), LayoutParams(1, 12.dp(context)))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscribeState()
    }

    override fun onDetachedFromWindow() {
        // The scope in subscribeState has its own SupervisorJob tied to no lifecycle, so the
        // collector only stops when it is cancelled here; a later attach starts a new one.
        subscribeJob?.cancel()
        subscribeJob = null
        super.onDetachedFromWindow()
    }

    private fun subscribeState() {
        // Cancelling any previous job keeps a repeated attach from leaving two collectors writing
        // to the rows.
        subscribeJob?.cancel()
        // Collecting on Dispatchers.Main lets setValue touch the views directly.
        subscribeJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            val s = BaseBeautyStore.shared().baseBeautyState
            // combine emits the latest triple once all three flows have a value and again whenever
            // any one changes, and each emission rewrites all three rows.
            combine(s.whitenessLevel, s.smoothLevel, s.ruddyLevel) { w, sm, r ->
                Triple(w, sm, r)
            }.collect { (w, sm, r) ->
                whitenessRow.setValue(w.toFloat())
                smoothRow.setValue(sm.toFloat())
                ruddyRow.setValue(r.toFloat())
            }
        }
    }

    /**
     * Single beauty slider row: icon + label + SeekBar (0..9) + numeric value.
     */
    internal class SliderRow(
        context: Context,
        name: String,
        value: Float,
    ) : LinearLayout(context) {

        /**
         * The panel sets this. While it is null, a drag updates only the value label.
         */
        var onChange: ((Float) -> Unit)? = null
        private val slider: SeekBar
        private val valueLabel: TextView
        /**
         * This flag is true only while setValue writes the progress, so the listener does not
         * forward that change to onChange.
         */
        private var syncing = false

        companion object {
            private const val TRACK_HEIGHT_DP = 4
            private const val SLIDER_HEIGHT_DP = 22
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            // Icon (22dp)
            val iconView = ImageView(context).apply {
                setImageResource(R.drawable.tuicallkit_icon_beauty)
                setColorFilter(ContextCompat.getColor(context, android.R.color.white))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(iconView, LayoutParams(22.dp(context), 22.dp(context)))

            // Label (13sp, width 34dp)
            val labelView = TextView(context).apply {
                text = name
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_text4))
            }
            addView(labelView, LayoutParams(34.dp(context), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 12.dp(context)
            })

            // SeekBar (weight 1)
            slider = SeekBar(context).apply {
                // With max 9 the slider has ten steps, 0 through 9. The initial value is rounded,
                // so 3.6 starts at 4.
                max = 9
                progress = value.roundToInt()
                // Clearing the tints lets the custom track and thumb drawables keep their own
                // colours.
                progressTintList = null
                progressBackgroundTintList = null
                progressDrawable = makeTrack(context)
                thumb = makeThumb(context)
                // With splitTrack off, the track draws as one unbroken bar behind the thumb.
                splitTrack = false
            }
            addView(slider, LayoutParams(0, SLIDER_HEIGHT_DP.dp(context), 1f).apply {
                marginStart = 12.dp(context)
            })

            // Value label (12sp, tabular digits, width 28dp)
            valueLabel = TextView(context).apply {
                textSize = 12f
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
                gravity = Gravity.END
                // Tabular digits give every number the same width, so the label does not shift as
                // the value changes.
                fontFeatureSettings = "tnum"
            }
            addView(valueLabel, LayoutParams(28.dp(context), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = 12.dp(context)
            })

            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The label follows every progress change, whether it comes from the user or
                    // from setValue.
                    valueLabel.text = progress.toString()
                    if (fromUser && !syncing) {
                        onChange?.invoke(progress.toFloat())
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            // This runs the initial value through the same clamping as store updates, so 12 shows
            // as 9.
            setValue(value)
        }

        fun setValue(value: Float) {
            // For example, 3.5 rounds to 4, 12 clamps to 9 and -1 clamps to 0.
            val rounded = value.roundToInt().coerceIn(0, 9)
            syncing = true
            slider.progress = rounded
            syncing = false
            // The label is also set here because SeekBar does not call the listener when the new
            // progress equals the current one.
            valueLabel.text = rounded.toString()
        }

        // Translucent white track
        private fun makeTrack(context: Context): Drawable {
            // A 2dp radius is half the 4dp track height, so the ends of the track are fully round.
            val trackRadius = 2f.dp(context)
            val trackHeight = TRACK_HEIGHT_DP.dp(context).toFloat()
            return object : Drawable() {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x2EFFFFFF }
                private val rect = RectF()
                override fun draw(canvas: Canvas) {
                    // The track keeps a fixed 4dp height centred vertically in the 22dp SeekBar
                    // bounds, instead of filling them.
                    val top = bounds.exactCenterY() - trackHeight / 2f
                    val bottom = bounds.exactCenterY() + trackHeight / 2f
                    rect.set(bounds.left.toFloat(), top, bounds.right.toFloat(), bottom)
                    canvas.drawRoundRect(rect, trackRadius, trackRadius, paint)
                }
                // The alpha set here replaces the paint's own 0x2E alpha rather than scaling it.
                override fun setAlpha(alpha: Int) { paint.alpha = alpha }
                override fun setColorFilter(colorFilter: ColorFilter?) {
                    paint.colorFilter = colorFilter
                }
                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
            }
        }

        // White core over a translucent dark halo; the thumb is sized on the outer 22dp layer.
        private fun makeThumb(context: Context): LayerDrawable {
            // The outer layer's 22dp size gives the LayerDrawable its intrinsic size, which the
            // SeekBar uses as the thumb size.
            val outer = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x59000000)
                setSize(22.dp(context), 22.dp(context))
            }
            val core = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, android.R.color.white))
            }
            // Halo is shifted down by 1dp to act as a shadow under the core
            return LayerDrawable(arrayOf<Drawable>(outer, core)).apply {
                val coreInset = 3.dp(context)
                // Insets of 3dp left and right, 4dp top and 2dp bottom turn the 22dp box into a
                // 16dp halo moved 1dp down from centre.
                setLayerInset(0, coreInset, coreInset + 1.dp(context), coreInset, coreInset - 1.dp(context))
                val c = 4.dp(context)
                // A 4dp inset on every side leaves a centred 14dp core. Its top lines up with the
                // halo's top, and the halo shows 1dp at each side and 2dp below.
                setLayerInset(1, c, c, c, c)
            }
        }
    }
}
