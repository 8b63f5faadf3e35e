package io.trtc.tuikit.atomicxcore.impl.conversation

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationMarkType
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType

/// 内部拉取会话列表时所用的过滤条件
data class ConversationListFilter(
    val type: ConversationType = ConversationType.UNKNOWN,
    val conversationGroup: String? = null,
    val markType: ConversationMarkType? = null,
    val hasUnreadCount: Boolean? = null,
    val hasGroupAtInfo: Boolean? = null
)
