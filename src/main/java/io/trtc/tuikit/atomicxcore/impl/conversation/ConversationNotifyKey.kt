/*
 * String keys that name the conversation notification channels, one per event.
 */
package io.trtc.tuikit.atomicxcore.impl.conversation

// 会话通知分发所用的 channel key
data object ConversationNotifyKey {
    const val ON_CONVERSATION_MUTED_CHANGED = "onConversationMutedChanged"
    const val ON_CHAT_HISTORY_CLEARED = "onConversationHistoryMessageCleared"
}
