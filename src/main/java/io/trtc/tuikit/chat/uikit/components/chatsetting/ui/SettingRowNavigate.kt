package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A settings row with a title on the left and its current value on the right; tapping opens more.
 */
class SettingRowNavigate(context: Context) : LinearLayout(context) {
    val titleView = TextView(context).apply { textSize = 16f }
    val valueView = TextView(context).apply { textSize = 14f; gravity = Gravity.END; maxLines = 1 }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (14 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(valueView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setValue(value: String) {
        valueView.text = value
    }
}
