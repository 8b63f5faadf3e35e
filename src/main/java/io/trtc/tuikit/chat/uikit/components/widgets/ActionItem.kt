package io.trtc.tuikit.chat.uikit.components.widgets

/**
 * One row of an action sheet; value is handed back to the sheet's listener when it is picked.
 */
data class ActionItem(
    val text: String,
    val value: Any? = null,
    val isDestructive: Boolean = false,
)
