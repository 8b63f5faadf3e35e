package io.trtc.tuikit.chat.uikit.components.messagelist.ui.auxiliary

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.TextView

/** The voice-to-text or translation text under a message, or a progress line while it is made. */
class AuxiliaryTextBubbleView(context: Context) : TextView(context) {
    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }

    fun bind(content: String, textColor: Int, backgroundColor: Int) {
        text = content
        setTextColor(textColor)
        background = GradientDrawable().apply {
            setColor(backgroundColor)
            cornerRadius = 8 * resources.displayMetrics.density
        }
    }
}
