/*
 * Maps the quote bubble's logical START alignment to an absolute gravity: RIGHT under
 * right-to-left layout, LEFT otherwise.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import android.view.Gravity

internal enum class MessageQuoteBubbleContentAlignment {
    START;

    fun toAbsoluteGravity(isRtl: Boolean): Int =
        when (this) {
            START -> if (isRtl) Gravity.RIGHT else Gravity.LEFT
        }
}
