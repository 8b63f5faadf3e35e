package io.trtc.tuikit.chat.uikit.components.chatbot

import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import org.json.JSONObject

/** Where a chatbot reply comes from: a plain reply, a streamed flow, or an error. */
enum class ChatbotMessageSource { REPLY, FLOW, ERROR }

/**
 * Chatbot replies: custom messages whose JSON data has "chatbotPlugin" set, with "src"
 * ("reply"/"flow"/"error"), "chunks" (text pieces in order) and "isFinished" (1 once complete).
 */
object ChatbotMessageProtocol {
    data class Parsed(
        val source: ChatbotMessageSource,
        val displayText: String,
        val isFinished: Boolean,
        val isPlaceholder: Boolean,
    )

    fun parse(message: MessageInfo): Parsed? {
        val data = (message.messagePayload as? CustomMessagePayload)?.customData ?: return null
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return null
        if (!json.has("chatbotPlugin")) return null
        val source = when (json.optString("src")) {
            "flow" -> ChatbotMessageSource.FLOW
            "error" -> ChatbotMessageSource.ERROR
            else -> ChatbotMessageSource.REPLY
        }
        val chunks = json.optJSONArray("chunks")
        val text = buildString {
            if (chunks != null) for (i in 0 until chunks.length()) append(chunks.optString(i))
        }
        val finished = json.optInt("isFinished") == 1
        return Parsed(source, text, finished, text.isEmpty() && !finished)
    }
}
