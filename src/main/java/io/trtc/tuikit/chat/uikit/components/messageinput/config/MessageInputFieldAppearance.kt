/*
 * Optional styling for the message text field's fill, shape, size, padding, text and hint; every
 * property defaults to null, so callers set only what they need.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

import androidx.annotation.ColorInt

public data class MessageInputFieldAppearance(
    val fill: MessageInputFill? = null,
    val cornerRadiusDp: Int? = null,
    val minHeightDp: Int? = null,
    val horizontalPaddingDp: Int? = null,
    @ColorInt val textColor: Int? = null,
    @ColorInt val hintColor: Int? = null,
    val hintText: CharSequence? = null,
)
