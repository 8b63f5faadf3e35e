/*
 * Draws a horizontal segmented switch: a rounded grey track with one equal-width text button per
 * item. Setting items rebuilds all buttons, and setting selectedIndex restyles them. A tap on a
 * button updates selectedIndex and then reports the index through onSelect. The picked segment
 * gets brand-colored medium text, a white rounded background and a slight elevation.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.dp

internal class LightSegmentedControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val buttons = mutableListOf<TextView>()

    var onSelect: ((Int) -> Unit)? = null

    /**
     * Not checked against items: a value outside 0 until items.size leaves every button
     * unselected.
     */
    var selectedIndex: Int = 0
        set(value) {
            field = value
            refreshSelection()
        }

    /**
     * selectedIndex is not reset here, so the old index is reapplied to the new buttons.
     */
    var items: List<String> = emptyList()
        set(value) {
            field = value
            rebuild()
        }

    init {
        orientation = HORIZONTAL
        background = GradientDrawable().apply {
            // The 2dp padding below insets the buttons so the grey track shows around the white
            // picked segment.
            cornerRadius = dp(9f, context).toFloat()
            setColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_grey))
        }
        val inset = dp(2, context)
        setPadding(inset, inset, inset, inset)
    }

    private fun rebuild() {
        removeAllViews()
        buttons.clear()
        items.forEachIndexed { index, item ->
            val button = TextView(context)
            button.text = item
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            button.gravity = Gravity.CENTER
            button.setOnClickListener {
                // onSelect fires even when the tapped segment was already selected.
                if (selectedIndex != index) selectedIndex = index
                onSelect?.invoke(index)
            }
            val lp = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            // A 2dp gap follows every button but the last; with three items, the first two get it.
            lp.marginEnd = if (index == items.lastIndex) 0 else dp(2, context)
            addView(button, lp)
            buttons.add(button)
        }
        refreshSelection()
    }

    private fun refreshSelection() {
        buttons.forEachIndexed { index, button ->
            val picked = index == selectedIndex
            button.setTextColor(if (picked) ContextCompat.getColor(context, R.color.tuicallkit_brand) else ContextCompat.getColor(context, R.color.tuicallkit_sheet_text2))
            button.typeface = if (picked) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
            // Unpicked buttons lose their background so the grey track shows through.
            button.background = if (picked) GradientDrawable().apply {
                cornerRadius = dp(7f, context).toFloat()
                setColor(Color.WHITE)
            } else null
            button.elevation = if (picked) dp(1.5f, context).toFloat() else 0f
        }
    }
}
