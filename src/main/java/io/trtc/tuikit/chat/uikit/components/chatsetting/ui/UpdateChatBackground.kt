/*
 * Passes the background URL on to updateChatBackgroundRow unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

fun C2CChatSettingView.updateChatBackground(mUrl: String) {
    updateChatBackgroundRow(mUrl)
}
