package io.trtc.tuikit.chat.uikit.components.messagelist.typing

import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import org.json.JSONObject

/** Typing notices: custom messages whose JSON data has businessID "user_typing_status". */
object TypingMessageProtocol {
    const val BUSINESS_ID = "user_typing_status"

    fun isTypingMessage(message: MessageInfo): Boolean = typingStatus(message) != null

    /** 1 while the sender types, 0 when they stop; null for other messages. */
    fun typingStatus(message: MessageInfo): Int? {
        val data = (message.messagePayload as? CustomMessagePayload)?.customData ?: return null
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return null
        if (json.optString("businessID") != BUSINESS_ID) return null
        return json.optInt("typingStatus")
    }
}
