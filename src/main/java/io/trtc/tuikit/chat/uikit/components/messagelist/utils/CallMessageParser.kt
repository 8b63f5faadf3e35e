package io.trtc.tuikit.chat.uikit.components.messagelist.utils

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.R
import org.json.JSONObject

enum class CallStreamMediaType { VOICE, VIDEO, UNKNOWN }

/** A call record: its media, how it ended and how long it lasted. */
data class CallMessageModel(
    val streamMediaType: CallStreamMediaType,
    val result: String,
    val durationSeconds: Int,
    val callerID: String,
    val isGroup: Boolean,
)

/**
 * Reads call records, custom messages whose data is JSON with businessID "call", "mediaType"
 * ("voice"/"video"), "result" ("completed"/"cancelled"/"rejected"/"missed"/"busy"),
 * "durationSeconds", "callerID" and "isGroup".
 */
object CallMessageParser {
    const val BUSINESS_ID = "call"

    fun parse(message: MessageInfo): CallMessageModel? {
        val data = (message.messagePayload as? CustomMessagePayload)?.customData ?: return null
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return null
        if (json.optString("businessID") != BUSINESS_ID) return null
        val media = when (json.optString("mediaType")) {
            "voice" -> CallStreamMediaType.VOICE
            "video" -> CallStreamMediaType.VIDEO
            else -> CallStreamMediaType.UNKNOWN
        }
        return CallMessageModel(
            media,
            json.optString("result"),
            json.optInt("durationSeconds"),
            json.optString("callerID"),
            json.optBoolean("isGroup"),
        )
    }

    fun isCallMessage(message: MessageInfo): Boolean = parse(message) != null
}

/** The line shown for a call record, e.g. "Call duration 01:05" or "Call cancelled". */
fun getCallMessageDisplayString(context: Context, message: MessageInfo, model: CallMessageModel): String =
    when (model.result) {
        "completed" -> context.getString(
            R.string.message_list_call_duration,
            String.format("%02d:%02d", model.durationSeconds / 60, model.durationSeconds % 60),
        )
        "cancelled" -> context.getString(R.string.message_list_call_cancelled)
        "rejected" -> context.getString(R.string.message_list_call_rejected)
        "busy" -> context.getString(R.string.message_list_call_busy)
        else -> context.getString(R.string.message_list_call_missed)
    }
