package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

/**
 * Shows the chat background URI on the background row; no background shows an empty value.
 */
internal fun chatBackgroundImageHandler(view: C2CChatSettingView): (String?) -> Unit = { uri ->
    view.updateChatBackgroundRow(uri ?: "")
}
