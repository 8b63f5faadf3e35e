/*
 * Holds styling values for one input button, covering size, corners, fill, icons and an optional
 * title; every property is nullable and defaults to null.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

data class MessageInputButtonAppearance(
    val widthDp: Int? = null,
    val heightDp: Int? = null,
    val iconSizeDp: Int? = null,
    val cornerRadiusDp: Int? = null,
    val fill: MessageInputFill? = null,
    val iconTint: Int? = null,
    val iconRes: Int? = null,
    val activeIconRes: Int? = null,
    val title: CharSequence? = null,
    val titleColor: Int? = null,
    val titleSizeSp: Float? = null,
    val horizontalPaddingDp: Int? = null,
) {
    companion object {
        /**
         * This value is negative, so it cannot equal any real non-negative corner radius in dp.
         */
        const val CORNER_RADIUS_PILL: Int = -1
    }
}
