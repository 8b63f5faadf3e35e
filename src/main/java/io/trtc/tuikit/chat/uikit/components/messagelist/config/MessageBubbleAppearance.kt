package io.trtc.tuikit.chat.uikit.components.messagelist.config

/** How a bubble is filled. */
sealed class MessageBubbleBackground {
    data class Color(val color: Int) : MessageBubbleBackground()
    object None : MessageBubbleBackground()
}

/** Bubble corner radii in dp. */
data class MessageBubbleCornerRadius(
    val topStart: Int,
    val topEnd: Int,
    val bottomEnd: Int,
    val bottomStart: Int,
)

/** The look of one side's bubbles; null members keep the theme's value. */
data class MessageBubbleAppearance(
    val background: MessageBubbleBackground?,
    val cornerRadius: MessageBubbleCornerRadius?,
    val borderColor: Int?,
    val borderWidth: Int?,
    val textColor: Int?,
)
