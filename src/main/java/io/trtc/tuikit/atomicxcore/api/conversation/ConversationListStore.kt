package io.trtc.tuikit.atomicxcore.api.conversation

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.conversation.ConversationListStoreImpl

/**
 * The signed-in user's conversation list, loaded page by page and kept current from SDK events,
 * with the total unread count and the per-conversation actions of the list.
 */
abstract class ConversationListStore {
    companion object {
        /** A new store; each call has its own list. */
        @JvmStatic
        fun create(): ConversationListStore = ConversationListStoreImpl()
    }

    abstract val state: ConversationListState

    /** Loads the first page, replacing the list. */
    abstract fun loadConversations(completion: CompletionHandler? = null)

    /** Appends the next page; succeeds at once when nothing is left. */
    abstract fun loadMoreConversations(completion: CompletionHandler? = null)

    abstract fun getConversationInfo(conversationID: String, completion: GetConversationInfoCompletionHandler)

    abstract fun pinConversation(conversationID: String, isPinned: Boolean, completion: CompletionHandler? = null)

    /** Do-not-disturb: a muted conversation still receives messages but does not notify. */
    abstract fun muteConversation(conversationID: String, isMuted: Boolean, completion: CompletionHandler? = null)

    abstract fun markConversationUnread(conversationID: String, isUnread: Boolean, completion: CompletionHandler? = null)

    abstract fun clearConversationUnreadCount(conversationID: String, completion: CompletionHandler? = null)

    abstract fun clearConversationMessages(conversationID: String, completion: CompletionHandler? = null)

    abstract fun deleteConversation(conversationID: String, completion: CompletionHandler? = null)
}
