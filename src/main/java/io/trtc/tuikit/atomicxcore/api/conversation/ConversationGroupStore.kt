/*
 * Declares the conversation group operations. Groups have no separate ID and are addressed by
 * name, so rename takes the old and new names. Results arrive through optional CompletionHandlers,
 * and the current names through state.
 */
package io.trtc.tuikit.atomicxcore.api.conversation

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.conversation.ConversationGroupStoreImpl

/** Named folders of conversations. */
abstract class ConversationGroupStore {
    /**
     * Unlike the shared contact and group stores, every call makes a separate instance.
     */
    companion object {
        /** A new store; its group list follows the SDK's conversation group events. */
        @JvmStatic
        fun create(): ConversationGroupStore = ConversationGroupStoreImpl()
    }

    abstract val state: ConversationGroupState

    abstract fun loadGroups(completion: CompletionHandler? = null)

    abstract fun createGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler? = null)

    abstract fun renameGroup(oldName: String, newName: String, completion: CompletionHandler? = null)

    abstract fun deleteGroup(groupName: String, completion: CompletionHandler? = null)

    abstract fun addConversationsToGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler? = null)

    abstract fun deleteConversationsFromGroup(groupName: String, conversationIDList: List<String>, completion: CompletionHandler? = null)
}
