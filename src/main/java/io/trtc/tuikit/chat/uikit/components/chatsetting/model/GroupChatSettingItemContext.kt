package io.trtc.tuikit.chat.uikit.components.chatsetting.model

/** What an item provider of the group settings page is built for. */
data class GroupChatSettingItemContext(val groupID: String)
