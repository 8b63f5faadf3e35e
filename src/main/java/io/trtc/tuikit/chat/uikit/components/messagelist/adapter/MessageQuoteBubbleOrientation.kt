/*
 * Converts the quote bubble orientation to a LinearLayout orientation constant; its single value
 * maps to VERTICAL.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import android.widget.LinearLayout

internal enum class MessageQuoteBubbleOrientation {
    VERTICAL;

    fun toLinearLayoutOrientation(): Int =
        when (this) {
            VERTICAL -> LinearLayout.VERTICAL
        }
}
