/*
 * Sends and recognizes the custom messages that mark entering and leaving an assistant voice call.
 * Both enter and leave go through sendVoiceSession, which sends a realtime custom message whose
 * JSON data carries the action and whose description is the fixed session marker. isControlMessage
 * checks incoming messages against those same two fields, so the sending and detecting sides must
 * share these constants.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

import android.util.Log
import com.google.gson.JsonParser
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload

/** Voice-call session markers sent as custom messages. */
internal object AIAssistantControlMessages {
    private const val TAG = "AIAssistantControl"

    const val VOICE_SESSION_DESCRIPTION: String = "voice call session"

    const val VOICE_ENTER_ACTION: String = "enterVoiceCall"

    const val VOICE_LEAVE_ACTION: String = "leaveVoiceCall"

    fun enterVoiceCall(conversationID: String) {
        sendVoiceSession(conversationID, VOICE_ENTER_ACTION)
    }

    fun leaveVoiceCall(conversationID: String) {
        sendVoiceSession(conversationID, VOICE_LEAVE_ACTION)
    }

    fun isControlMessage(message: MessageInfo): Boolean {
        if (message.messageType != MessageType.CUSTOM) {
            return false
        }
        // Payloads that are not custom are rejected without parsing.
        val payload = message.messagePayload as? CustomMessagePayload ?: return false
        return isControlPayload(payload.customData, payload.description)
    }

    internal fun isControlPayload(customData: String?, description: String?): Boolean {
        // A description match is checked first, so a marker is recognized even when customData is
        // missing or not JSON.
        if (description?.trim() == VOICE_SESSION_DESCRIPTION) {
            return true
        }
        // Null, malformed or non-object JSON, or a non-string action, all become null through
        // runCatching, giving false instead of throwing.
        val action = runCatching {
            JsonParser.parseString(customData.orEmpty()).asJsonObject.get("action")?.asString
        }.getOrNull()
        return action == VOICE_ENTER_ACTION || action == VOICE_LEAVE_ACTION
    }

    /**
     * The action is put into the JSON without escaping; its only callers pass the two action
     * constants.
     */
    private fun sendVoiceSession(conversationID: String, action: String) {
        // Sent as a realtime message.
        MessageInputStore.create(conversationID).sendMessage(
            payload = SendMessagePayload.CustomSendMessagePayload(
                data = """{"action":"$action"}""",
                description = VOICE_SESSION_DESCRIPTION,
            ),
            option = SendMessageOption(
                isRealtimeMessage = true,
            ),
            completion = object : CompletionHandler {
                override fun onSuccess() = Unit

                // A failed send is only logged; the caller is not told, and the send is not
                // retried.
                override fun onFailure(code: Int, desc: String) {
                    Log.w(TAG, "voice session $action failed: $code $desc")
                }
            },
        )
    }
}
