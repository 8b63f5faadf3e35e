package io.trtc.tuikit.chat.uikit.components.conversationlist.viewmodel

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.common.uicustom.Customizer
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomAction
import io.trtc.tuikit.chat.uikit.components.conversationlist.model.ConversationCustomActionContext

/**
 * Actions come out in a fixed order: mark unread, mute, pin, clear history, delete. A disabled
 * flag omits its action, so all false gives an empty list.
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
    return buildList {
        // The title and handler follow the current state. An unread conversation offers mark-read,
        // which clears the unread count.
        if (isSupportMarkUnread) {
            add(
                ConversationCustomAction(
                    id = "conversation.markUnread",
                    title = if (isUnread) titleResIDs.markRead else titleResIDs.markUnread,
                    onClick = if (isUnread) callbacks.onClearUnreadCount else callbacks.onMarkAsUnread
                )
            )
        }
        // isReceiving is captured when the list is built, so the callback gets that value, not the
        // state at click time.
        if (isSupportMute) {
            add(
                ConversationCustomAction(
                    id = "conversation.mute",
                    title = if (isReceiving) titleResIDs.mute else titleResIDs.unmute,
                    onClick = { conversation: ConversationInfo ->
                        callbacks.onMuteConversation(conversation.conversationID, isReceiving)
                    }
                )
            )
        }
        if (isSupportPin) {
            add(
                ConversationCustomAction(
                    id = "conversation.pin",
                    title = if (isPinned) titleResIDs.unpin else titleResIDs.pin,
                    onClick = if (isPinned) callbacks.onUnpinConversation else callbacks.onPinConversation
                )
            )
        }
        if (isSupportClearHistory) {
            add(
                ConversationCustomAction(
                    id = "conversation.clearHistory",
                    title = titleResIDs.clear,
                    onClick = callbacks.onClearMessage
                )
            )
        }
        // Delete is the only action marked destructive, and it is always last when present.
        if (isSupportDelete) {
            add(
                ConversationCustomAction(
                    id = "conversation.delete",
                    title = titleResIDs.delete,
                    isDestructive = true,
                    onClick = callbacks.onDeleteConversation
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

    return CustomEditor(actionContext, defaults).apply { customizer.customize(this) }.build()
}
