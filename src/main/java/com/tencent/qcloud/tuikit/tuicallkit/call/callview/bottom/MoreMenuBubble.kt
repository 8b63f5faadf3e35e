package com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitBubble
import com.tencent.qcloud.tuikit.tuicallkit.common.dp

/** Bubble of the More button: background blur (when virtual backgrounds are enabled) and beauty. */
class MoreMenuBubble(context: Context) : CallKitBubble(context) {

    enum class Item { BlurBackground, Beauty }

    private var onSelect: ((Item) -> Unit)? = null

    init {
        if (CallKitConfig.shared.enableVirtualBackground) {
            addRow(Item.BlurBackground, R.drawable.tuicallkit_icon_person, R.string.tuicallkit_panel_background_title)
        }
        addRow(Item.Beauty, R.drawable.tuicallkit_icon_beauty, R.string.tuicallkit_panel_beauty_title)
    }

    fun setOnSelect(onSelect: (Item) -> Unit) {
        this.onSelect = onSelect
    }

    private fun addRow(item: Item, icon: Int, label: Int) {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val ph = dp(18, context)
            setPadding(ph, 0, ph, 0)
            minimumHeight = dp(52, context)
            setBackgroundResource(R.drawable.tuicallkit_bg_row_ripple)
            setOnClickListener { onSelect?.invoke(item) }
            addView(ImageView(context).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(20, context), dp(20, context)))
            addView(TextView(context).apply {
                setText(label)
                textSize = 15f
                setTextColor(Color.WHITE)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(12, context)
            })
        }
        stackView.addView(row)
    }
}
