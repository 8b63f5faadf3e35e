/*
 * Supplies ConversationListViewModel to ViewModelProvider. When no store or action config is
 * passed in, each factory creates its own. create accepts only classes assignable from
 * ConversationListViewModel and throws IllegalArgumentException, naming the class, for anything
 * else.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.chat.uikit.components.conversationlist.config.ChatConversationActionConfig
import io.trtc.tuikit.chat.uikit.components.conversationlist.config.ConversationActionConfigProtocol

class ConversationListViewModelFactory(
    private val conversationListStore: ConversationListStore = ConversationListStore.create(),
    private val conversationActionConfig: ConversationActionConfigProtocol = ChatConversationActionConfig()
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked but comes after the assignability test, so T covers the returned
     * instance.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ConversationListViewModel::class.java)) {
            return ConversationListViewModel(conversationListStore, conversationActionConfig) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
