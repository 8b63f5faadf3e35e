/*
 * Holds resolved quote bubble visuals: color ints for the background and the sender and content
 * text, layout orientation and alignment, and accent width, corner radius and padding in dp.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import androidx.annotation.ColorInt

internal data class MessageQuoteBubbleStyle(
    @ColorInt val backgroundColor: Int,
    @ColorInt val senderTextColor: Int,
    @ColorInt val contentTextColor: Int,
    val orientation: MessageQuoteBubbleOrientation,
    val contentAlignment: MessageQuoteBubbleContentAlignment,
    val accentWidthDp: Int,
    val cornerRadiusDp: Int,
    val contentPaddingDp: Int
)
