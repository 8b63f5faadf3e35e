/*
 * Holds the string IDs of built-in conversation actions, which the confirmation wrapper matches to
 * decide which actions need confirming.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.model

object ConversationActionIDs {
    const val PIN = "conversation.pin"
    const val MUTE = "conversation.mute"
    const val MARK_UNREAD = "conversation.markUnread"
    const val DELETE = "conversation.delete"
    const val CLEAR_HISTORY = "conversation.clearHistory"
}
