/*
 * Builds a panel with a header and two tappable background options: off and blur. Each OptionView
 * draws a thumbnail and label, and reports clicks through its onTap callback. The panel maps those
 * clicks to levels 0 and 2. It sends the level to CallStore as a JSON experimental call, records
 * it in the companion field, and then refreshes both options. Highlight state flows one way: the
 * panel sets isOptionSelected, and each option restyles itself.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R as TuiR
import com.tencent.qcloud.tuikit.tuicallkit.common.CallPanelHeader
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Background picker with "off" and "blur" options. Either tap immediately
 * applies the level through the experimental API, and the current pick is kept
 * in a static so it survives re-opening the panel in the same app process.
 */
class BackgroundPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Level 0 means off; any nonzero value highlights the blur option in refreshSelection.
         */
        private var currentLevel = 0
    }

    private val offOption = OptionView(context, TuiR.drawable.tuicallkit_icon_ban, context.getString(TuiR.string.tuicallkit_panel_off))
    private val blurOption = OptionView(context, TuiR.drawable.tuicallkit_icon_person, context.getString(TuiR.string.tuicallkit_panel_blur), gradientThumb = true)

    init {
        orientation = VERTICAL
        addView(CallPanelHeader.create(context, context.getString(TuiR.string.tuicallkit_panel_background_title)))

        offOption.onTap = { applyBlurLevel(0) }
        // The blur option always sends level 2; no other nonzero level is produced by this panel.
        blurOption.onTap = { applyBlurLevel(2) }
        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(offOption)
                addView(blurOption, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = 11.dp(context) })
            },
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = 18.dp(context)
                marginStart = 20.dp(context)
                bottomMargin = 12.dp(context)
            }
        )

        // OptionView starts unselected, so this call is needed for a reopened panel to show the
        // stored level.
        refreshSelection()
    }

    private fun applyBlurLevel(level: Int) {
        // The level is an Int interpolated straight into the string, so a tap on blur sends
        // {"api":"setBlurBackground","params":{"level":2}}.
        val json = """{"api":"setBlurBackground","params":{"level":$level}}"""
        CallStore.shared.callExperimentalAPI(json)
        // The stored level and highlight update right after the API call, so the panel shows the
        // tapped option whatever the call does.
        currentLevel = level
        refreshSelection()
    }

    private fun refreshSelection() {
        offOption.isOptionSelected = currentLevel == 0
        // The two conditions are complements, so exactly one option is highlighted at any time.
        blurOption.isOptionSelected = currentLevel != 0
    }

    private class OptionView(
        context: Context,
        @DrawableRes iconRes: Int,
        text: String,
        gradientThumb: Boolean = false
    ) : FrameLayout(context) {

        private val thumb = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                cornerRadius = 10f.dp(context)
                if (gradientThumb) {
                    orientation = GradientDrawable.Orientation.TL_BR
                    colors = intArrayOf(0xFF6F829B.toInt(), 0xFF41536A.toInt())
                } else {
                    setColor(ContextCompat.getColor(context, TuiR.color.tuicallkit_hairline_on_dark))
                }
                // This starts with the same 2dp transparent stroke that applySelection uses for
                // the unselected state, so selecting only changes the stroke colour.
                setStroke(2.dp(context), 0x00000000)
            }
            addView(
                ImageView(context).apply {
                    setImageResource(iconRes)
                    setColorFilter(ContextCompat.getColor(context, android.R.color.white))
                    scaleType = ImageView.ScaleType.FIT_CENTER
                },
                LayoutParams(26.dp(context), 26.dp(context), Gravity.CENTER)
            )
        }
        private val nameLabel = TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
            setTextColor(ContextCompat.getColor(context, TuiR.color.tuicallkit_sheet_text4))
            gravity = Gravity.CENTER
        }

        var isOptionSelected: Boolean = false
            set(value) {
                field = value
                applySelection()
            }

        var onTap: (() -> Unit)? = null

        init {
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(thumb, LinearLayout.LayoutParams(80.dp(context), 60.dp(context)))
                    addView(nameLabel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = 7.dp(context) })
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            )
            // If no onTap callback has been set, a click does nothing.
            setOnClickListener { onTap?.invoke() }
        }

        private fun applySelection() {
            // A selected option uses the brand colour for both the thumbnail stroke and the label;
            // an unselected one reverts to a transparent stroke and the sheet text colour.
            val strokeColor = if (isOptionSelected) ContextCompat.getColor(context, TuiR.color.tuicallkit_brand_text) else 0x00000000
            (thumb.background as? GradientDrawable)?.setStroke(2.dp(context), strokeColor)
            nameLabel.setTextColor(
                ContextCompat.getColor(context, if (isOptionSelected) TuiR.color.tuicallkit_brand_text else TuiR.color.tuicallkit_sheet_text4)
            )
        }
    }
}
