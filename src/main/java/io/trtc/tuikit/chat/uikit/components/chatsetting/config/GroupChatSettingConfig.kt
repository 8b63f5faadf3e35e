package io.trtc.tuikit.chat.uikit.components.chatsetting.config

/**
 * Options of the group chat settings page; none yet.
 */
class GroupChatSettingConfig
