/*
 * Helpers for matching messages to a conversation and for removing messages by ID.
 * belongsToConversation compares a message's group or user ID with the IDs derived from the
 * conversation ID. deleteMessagesById runs deleteAndUpdateQuotedStatus over both the main list and
 * the pinned list. That step drops the deleted messages and marks any quote of them as DELETED,
 * and the caller is then told whether anything changed.
 */
@file:JvmName("MessageListStoreImplKt")

package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil

private const val MERGED_FORWARD_MESSAGE_LIMIT = 300
private const val MESSAGE_REACTION_USER_COUNT = 10

fun V2TIMMessage.belongsToConversation(conversationID: String): Boolean {
    val targetUserID = ChatUtil.getUserID(conversationID)
    val targetGroupID = ChatUtil.getGroupID(conversationID)
    return when {
        // Group ID is checked first, so a message carrying both IDs is matched only by group, and
        // a message with neither ID never belongs.
        !groupID.isNullOrEmpty() -> groupID == targetGroupID
        !userID.isNullOrEmpty() -> userID == targetUserID
        else -> false
    }
}

private fun deleteAndUpdateQuotedStatus(
    messageList: List<MessageInfo>,
    deleteIDSet: Set<String>
): List<MessageInfo> {
    return messageList
        .filterNot { message ->
            deleteIDSet.contains(message.msgID)
        }
        .map { message ->
            val quoteMessage: MessageQuoteInfo? = message.quoteInfo
            if (quoteMessage == null || !deleteIDSet.contains(quoteMessage.msgID)) {
                message
            } else {
                // Copies only when the quote is not already DELETED, so a repeated deletion keeps
                // the same instance and the equality check in deleteMessagesById sees no change.
                if (quoteMessage.status != MessageStatus.DELETED) {
                    message.copy(
                        quoteInfo = quoteMessage.copy(
                            status = MessageStatus.DELETED
                        )
                    )
                } else {
                    message
                }
            }
        }
}

fun deleteMessagesById(
    messageList: List<MessageInfo>,
    pinnedMessageList: List<MessageInfo>,
    messageIDList: List<String>
): MessageDeletionResult {
    if (messageIDList.isEmpty()) {
        return MessageDeletionResult(
            messageList = messageList,
            pinnedMessageList = pinnedMessageList,
            changed = false
        )
    }

    val messageIDSet = messageIDList.toSet()
    val updatedMessageList = deleteAndUpdateQuotedStatus(messageList, messageIDSet)
    val updatedPinnedMessageList = deleteAndUpdateQuotedStatus(pinnedMessageList, messageIDSet)

    // Lists compare structurally, so when no ID matched and no quote changed, both lists are equal
    // and changed stays false.
    if (updatedMessageList == messageList && updatedPinnedMessageList == pinnedMessageList) {
        return MessageDeletionResult(
            messageList = messageList,
            pinnedMessageList = pinnedMessageList,
            changed = false
        )
    }

    return MessageDeletionResult(
        messageList = updatedMessageList,
        pinnedMessageList = updatedPinnedMessageList,
        changed = true
    )
}
