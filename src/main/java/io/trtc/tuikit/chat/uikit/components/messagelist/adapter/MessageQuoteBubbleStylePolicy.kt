/*
 * Derives the quote bubble style from theme color tokens alone. The background comes from the
 * reciprocal bubble color, and both text colors come from the secondary text color. Layout is
 * fixed: vertical orientation, start alignment, zero accent width, and 8 dp corner radius and
 * padding.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens

internal object MessageQuoteBubbleStylePolicy {

    fun resolve(
        colors: ColorTokens
    ): MessageQuoteBubbleStyle =
        MessageQuoteBubbleStyle(
            backgroundColor = colors.bgColorBubbleReciprocal,
            senderTextColor = colors.textColorSecondary,
            contentTextColor = colors.textColorSecondary,
            orientation = MessageQuoteBubbleOrientation.VERTICAL,
            contentAlignment = MessageQuoteBubbleContentAlignment.START,
            accentWidthDp = 0,
            cornerRadiusDp = 8,
            contentPaddingDp = 8
        )
}
