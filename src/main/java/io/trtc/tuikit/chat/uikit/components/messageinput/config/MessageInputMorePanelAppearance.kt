/*
 * Optional styling for the more panel and its items, covering fill, sizes, icon tint and title
 * text; every property defaults to null except itemFills, which defaults to an empty list.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

import androidx.annotation.ColorInt

public data class MessageInputMorePanelAppearance(
    val fill: MessageInputFill? = null,
    val itemSizeDp: Int? = null,
    val itemIconSizeDp: Int? = null,
    val itemCornerRadiusDp: Int? = null,
    val itemFills: List<MessageInputFill> = emptyList(),
    @ColorInt val itemIconTint: Int? = null,
    @ColorInt val itemTitleColor: Int? = null,
    val itemTitleSizeSp: Float? = null,
)
