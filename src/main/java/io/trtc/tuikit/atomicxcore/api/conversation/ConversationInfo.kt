package io.trtc.tuikit.atomicxcore.api.conversation

import com.tencent.imsdk.v2.V2TIMConversation
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

/** One conversation of the conversation list. */
data class ConversationInfo(
    val conversationID: String,
    val type: ConversationType = ConversationType.UNKNOWN,
    val groupType: GroupType? = null,
    val avatarURL: String? = null,
    val title: String? = null,
    val lastMessage: MessageInfo? = null,
    val draftText: String? = null,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val receiveOption: ReceiveMessageOption = ReceiveMessageOption.RECEIVE,
    val groupAtInfo: List<GroupAtInfo>? = null,
    val markList: List<ConversationMarkType> = emptyList(),
    val conversationGroupList: List<String> = emptyList(),
    val rawConversation: V2TIMConversation? = null
) {
    /** The draft, under the name the UI uses. */
    val draft: String? get() = draftText
}
