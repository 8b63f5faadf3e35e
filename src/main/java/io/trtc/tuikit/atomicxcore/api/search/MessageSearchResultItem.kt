package io.trtc.tuikit.atomicxcore.api.search

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/** Matching messages of one conversation. */
data class MessageSearchResultItem(
    val conversationID: String,
    val conversationShowName: String = "",
    val conversationAvatarURL: String? = null,
    val messageCount: Int = 0,
    val messageList: List<MessageInfo> = emptyList()
)
