package io.trtc.tuikit.chat.uikit.components.chatbot

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the chatbot is still writing its latest reply. */
data class ChatbotConversationState(val isReplying: Boolean = false)

/** Follows the message list and tells whether the newest chatbot reply is unfinished. */
class ChatbotConversationController {
    private val _state = MutableStateFlow(ChatbotConversationState())
    val state: StateFlow<ChatbotConversationState> = _state

    /** [messages] in any order; the newest by timestamp decides. */
    fun onMessagesChanged(messages: List<MessageInfo>) {
        val latest = messages.maxByOrNull { it.timestamp ?: 0L }
        val parsed = latest?.let(ChatbotMessageProtocol::parse)
        _state.value = ChatbotConversationState(parsed != null && !parsed.isFinished && parsed.source != ChatbotMessageSource.ERROR)
    }
}
