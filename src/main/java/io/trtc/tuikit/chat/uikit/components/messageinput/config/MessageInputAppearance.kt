/*
 * Groups optional styling for the message input bar: a fill, divider settings, toolbar padding,
 * and nested appearances for the text field, four buttons and the more panel.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

data class MessageInputAppearance(
    val fill: MessageInputFill? = null,
    val showTopDivider: Boolean? = null,
    val field: MessageInputFieldAppearance? = null,
    val audioRecordButton: MessageInputButtonAppearance? = null,
    val emojiButton: MessageInputButtonAppearance? = null,
    val moreButton: MessageInputButtonAppearance? = null,
    val sendButton: MessageInputButtonAppearance? = null,

    val morePanel: MessageInputMorePanelAppearance? = null,

    val toolbarHorizontalPaddingDp: Int? = null,
    val dividerColor: Int? = null,
)
