package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import android.view.Gravity
import android.widget.TextView

/**
 * A full-width text button row of the settings pages.
 */
class SettingRowButton(context: Context) : TextView(context) {
    init {
        gravity = Gravity.CENTER
        textSize = 16f
        val pad = (14 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        isClickable = true
    }
}
