/*
 * Exposes the conversations held by a ConversationListStore and builds the long-press action menu
 * for one conversation. actionsFor reads the config's support flags and the conversation's current
 * unread, pinned and receive state, and passes them to buildDefaultConversationActions, which
 * picks each entry's title and callback. It then hands that list to
 * applyConversationActionCustomizer. Every callback forwards to a store operation by conversation
 * ID, and load only delegates to the store, so the view model keeps no list state of its own.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationMarkType
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomAction
import io.trtc.tuikit.chat.uikit.components.conversationlist.config.ConversationActionConfigProtocol
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomActionContext
import kotlinx.coroutines.flow.StateFlow

/**
 * The conversations of the signed-in user and the long-press actions on one of them.
 */
class ConversationListViewModel(
    private val store: ConversationListStore,
    private val config: ConversationActionConfigProtocol,
) : ViewModel() {
    /**
     * This is the same StateFlow object the store exposes, read once at construction; the view
     * model keeps no copy, so observers see whatever the store emits.
     */
    val conversationList: StateFlow<List<ConversationInfo>> = store.state.conversationList

    /**
     * Titles come in pairs so buildDefaultConversationActions can pick the one that matches the
     * present state, for example pin when unpinned and unpin when pinned.
     */
    private val titleResIDs = ConversationActionTitleResIDs(
        markRead = R.string.conversation_list_mark_read,
        markUnread = R.string.conversation_list_mark_unread,
        mute = R.string.conversation_list_mute,
        unmute = R.string.conversation_list_unmute,
        pin = R.string.conversation_list_pin,
        unpin = R.string.conversation_list_unpin,
        clear = R.string.conversation_list_clear_history,
        delete = R.string.conversation_list_delete,
    )

    /**
     * Each callback goes straight to the store with a null completion, so nothing here observes
     * whether the operation succeeded. onMuteConversation receives the receiving flag captured
     * when the menu was built and passes it on unchanged.
     */
    private val callbacks = ConversationActionCallbacks(
        onClearUnreadCount = { store.clearConversationUnreadCount(it.conversationID, null) },
        onMarkAsUnread = { store.markConversationUnread(it.conversationID, true, null) },
        onPinConversation = { store.pinConversation(it.conversationID, true, null) },
        onUnpinConversation = { store.pinConversation(it.conversationID, false, null) },
        onClearMessage = { store.clearConversationMessages(it.conversationID, null) },
        onDeleteConversation = { store.deleteConversation(it.conversationID, null) },
        onMuteConversation = { id, isReceiving -> store.muteConversation(id, isReceiving, null) },
    )

    /**
     * Delegates loading to the store and passes the completion, if any, through untouched.
     */
    fun load(completion: CompletionHandler? = null) {
        store.loadConversations(completion)
    }

    /** The actions offered for a conversation as it is now, after the config's customizer. */
    fun actionsFor(context: Context, conversation: ConversationInfo): List<ConversationCustomAction> {
        // isUnread is true when the unread count is positive or the conversation carries the
        // unread mark. For example, unreadCount 0 with ConversationMarkType.unread in markList
        // still yields the mark-read title and onClearUnreadCount. isReceiving is true only for
        // ReceiveMessageOption.RECEIVE, so any other option gives the unmute title.
        val defaults = buildDefaultConversationActions(
            isSupportMarkUnread = config.isSupportMarkUnread,
            isSupportMute = config.isSupportMute,
            isSupportPin = config.isSupportPin,
            isSupportClearHistory = config.isSupportClearHistory,
            isSupportDelete = config.isSupportDelete,
            isUnread = conversation.unreadCount > 0 || conversation.markList.contains(ConversationMarkType.unread),
            isPinned = conversation.isPinned,
            isReceiving = conversation.receiveOption == ReceiveMessageOption.RECEIVE,
            titleResIDs = titleResIDs,
            callbacks = callbacks,
        )
        // The customizer gets the Android context and the conversation along with the defaults, so
        // it can decide per conversation.
        return applyConversationActionCustomizer(
            ConversationCustomActionContext(context, conversation), defaults, config.actionCustomizer,
        )
    }
}

/** String resources of the default action titles. */
data class ConversationActionTitleResIDs(
    val markRead: Int,
    val markUnread: Int,
    val mute: Int,
    val unmute: Int,
    val pin: Int,
    val unpin: Int,
    val clear: Int,
    val delete: Int,
)

/** What the default actions do; onMuteConversation gets whether the conversation receives now. */
data class ConversationActionCallbacks(
    val onClearUnreadCount: (ConversationInfo) -> Unit,
    val onMarkAsUnread: (ConversationInfo) -> Unit,
    val onPinConversation: (ConversationInfo) -> Unit,
    val onUnpinConversation: (ConversationInfo) -> Unit,
    val onClearMessage: (ConversationInfo) -> Unit,
    val onDeleteConversation: (ConversationInfo) -> Unit,
    val onMuteConversation: (conversationID: String, isReceiving: Boolean) -> Unit,
)

/**
 * Titles and callbacks are fixed from the flags given here when the list is built, so actionsFor
 * must run again after a conversation changes to get matching entries.
 */
internal fun buildDefaultConversationActions(
    isSupportMarkUnread: Boolean,
    isSupportMute: Boolean,
    isSupportPin: Boolean,
    isSupportClearHistory: Boolean,
    isSupportDelete: Boolean,
    isUnread: Boolean,
    isPinned: Boolean,
    isReceiving: Boolean,
    titleResIDs: ConversationActionTitleResIDs,
    callbacks: ConversationActionCallbacks
): List<ConversationCustomAction> {
    /**
     * The order is fixed as mark, mute, pin, clear history, delete. A false support flag only
     * drops that entry, and with all flags false the list is empty.
     */
    return buildList {
        if (isSupportMarkUnread) {
            // One ID serves both directions; only the title and the callback switch on isUnread.
            add(
                ConversationCustomAction(
                    ID = "conversation.markUnread",
                    titleResID = if (isUnread) titleResIDs.markRead else titleResIDs.markUnread,
                    action = if (isUnread) callbacks.onClearUnreadCount else callbacks.onMarkAsUnread
                )
            )
        }
        if (isSupportMute) {
            // The lambda closes over isReceiving from this call, not from the conversation passed
            // at click time, so the forwarded flag is the one from when the list was built.
            add(
                ConversationCustomAction(
                    ID = "conversation.mute",
                    titleResID = if (isReceiving) titleResIDs.mute else titleResIDs.unmute,
                    action = { conversation: ConversationInfo ->
                        callbacks.onMuteConversation(conversation.conversationID, isReceiving)
                    }
                )
            )
        }
        if (isSupportPin) {
            add(
                ConversationCustomAction(
                    ID = "conversation.pin",
                    titleResID = if (isPinned) titleResIDs.unpin else titleResIDs.pin,
                    action = if (isPinned) callbacks.onUnpinConversation else callbacks.onPinConversation
                )
            )
        }
        if (isSupportClearHistory) {
            add(
                ConversationCustomAction(
                    ID = "conversation.clearHistory",
                    titleResID = titleResIDs.clear,
                    action = callbacks.onClearMessage
                )
            )
        }
        // Delete is the only default entry marked dangerous.
        if (isSupportDelete) {
            add(
                ConversationCustomAction(
                    ID = "conversation.delete",
                    titleResID = titleResIDs.delete,
                    dangerous = true,
                    action = callbacks.onDeleteConversation
                )
            )
        }
    }
}

internal fun applyConversationActionCustomizer(
    actionContext: ConversationCustomActionContext,
    defaults: List<ConversationCustomAction>,
    customizer: Customizer<ConversationCustomActionContext, ConversationCustomAction>?
): List<ConversationCustomAction> {
    // Without a customizer, the defaults list itself is returned.
    if (customizer == null) {
        return defaults
    }

    // Otherwise a CustomEditor is seeded with the context and the defaults, the customizer edits
    // it, and build produces the final list.
    return CustomEditor(actionContext, defaults).apply { customizer.customize(this) }.build()
}
