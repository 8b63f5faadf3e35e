package io.trtc.tuikit.chat.uikit.components.chatsetting.model

/** What an item provider of the one-to-one settings page is built for. */
data class C2CChatSettingItemContext(val userID: String)
