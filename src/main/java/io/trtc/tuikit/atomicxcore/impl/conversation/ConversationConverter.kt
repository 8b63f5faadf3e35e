/*
 * Maps IM SDK conversation objects to the kit's ConversationInfo values, and maps the kit's list
 * filter back to an SDK filter. convertToSortedConversationList runs each SDK conversation through
 * convertToConversation, then orders the results by the SDK order key kept in rawConversation. The
 * object holds no state, so its methods can be called in any order.
 */
package io.trtc.tuikit.atomicxcore.impl.conversation

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMConversationListFilter
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationMarkType
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.conversation.GroupAtInfo
import io.trtc.tuikit.atomicxcore.api.conversation.GroupAtType
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil

internal object ConversationConverter {

    fun convertToConversation(imConversation: V2TIMConversation): ConversationInfo {
        // An empty at-info list becomes null, the same as a missing one, so callers check only for
        // null.
        val groupAtInfo = imConversation.groupAtInfoList
            ?.takeIf { it.isNotEmpty() }
            ?.map { GroupAtInfo(seq = it.seq, atType = GroupAtType.parse(it.atType)) }
        // A missing mark list becomes an empty list, so the unread check below needs no null
        // handling.
        val markTypes = imConversation.markList?.let { ConversationMarkType.parseList(it) } ?: emptyList()
        // A conversation marked unread with no unread messages still shows one unread
        val unreadCountFixed = if (markTypes.contains(ConversationMarkType.unread) && imConversation.unreadCount == 0) 1 else imConversation.unreadCount
        return ConversationInfo(
            conversationID = imConversation.conversationID,
            type = ConversationType.parse(imConversation.type),
            groupType = if (imConversation.type == V2TIMConversation.V2TIM_GROUP)
                GroupType.parse(imConversation.groupType ?: "") else null,
            avatarURL = imConversation.faceUrl,
            title = imConversation.showName,
            lastMessage = imConversation.lastMessage?.let { ChatUtil.convertToUIMessage(it) },
            draftText = imConversation.draftText,
            unreadCount = unreadCountFixed,
            isPinned = imConversation.isPinned,
            receiveOption = ReceiveMessageOption.parse(imConversation.recvOpt),
            groupAtInfo = groupAtInfo,
            markList = markTypes,
            conversationGroupList = imConversation.conversationGroupList ?: listOf(),
            rawConversation = imConversation,
        )
    }

    fun convertToV2TIMFilter(filter: ConversationListFilter?): V2TIMConversationListFilter {
        val v2Filter = V2TIMConversationListFilter()
        // A null filter yields an empty filter; type UNKNOWN leaves the conversation type unset.
        filter ?: return v2Filter
        if (filter.type != ConversationType.UNKNOWN) {
            v2Filter.setConversationType(filter.type.value)
        }
        // Each optional criterion is copied only when non-null, so any unset field is never
        // written to the SDK filter.
        filter.conversationGroup?.let { v2Filter.setConversationGroup(it) }
        filter.markType?.let { v2Filter.setMarkType(it.rawValue) }
        filter.hasUnreadCount?.let { v2Filter.setHasUnreadCount(it) }
        filter.hasGroupAtInfo?.let { v2Filter.setHasGroupAtInfo(it) }
        return v2Filter
    }

    fun convertToSortedConversationList(v2List: List<V2TIMConversation>): List<ConversationInfo> {
        return v2List
            .map { convertToConversation(it) }
            .sortedByDescending { it.rawConversation?.orderKey ?: 0L }
    }
}
