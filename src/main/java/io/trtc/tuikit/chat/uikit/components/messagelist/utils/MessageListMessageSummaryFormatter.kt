/*
 * Maps a message to a single summary string by its type. Text and stream messages give their own
 * content, and media types give a fixed label. Files add their name after the label. Custom
 * messages go first through the call parser and then through the configured custom renderers,
 * looked up by businessID.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.utils

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext
import org.json.JSONObject

/** One line that stands for a message in a quote or a merged forward. */
class MessageListMessageSummaryFormatter(private val config: MessageListConfigProtocol) {
    fun format(context: Context, message: MessageInfo): String {
        val payload = message.messagePayload
        return when (message.messageType) {
            MessageType.TEXT -> (payload as? TextMessagePayload)?.text.orEmpty()
            MessageType.IMAGE -> context.getString(R.string.message_list_summary_image)
            MessageType.VIDEO -> context.getString(R.string.message_list_summary_video)
            MessageType.AUDIO -> context.getString(R.string.message_list_summary_voice)
            // The file name is appended directly after the label with no separator; a missing name
            // leaves just the label.
            MessageType.FILE -> context.getString(R.string.message_list_summary_file) +
                (payload as? FileMessagePayload)?.fileName.orEmpty()
            MessageType.FACE -> context.getString(R.string.message_list_summary_face)
            MessageType.STREAM -> (payload as? StreamMessagePayload)?.markdown.orEmpty()
            MessageType.CUSTOM -> customSummary(context, message)
            else -> context.getString(R.string.message_list_summary_unsupported)
        }
    }

    private fun customSummary(context: Context, message: MessageInfo): String {
        // Call records are checked before the renderer table, so a custom message that parses as a
        // call never reaches config.customMessageRenderers.
        CallMessageParser.parse(message)?.let { return getCallMessageDisplayString(context, message, it) }
        val data = (message.messagePayload as? CustomMessagePayload)?.customData
        // Custom data that is absent or not valid JSON yields null here instead of throwing, and
        // the lookup then falls back to the unsupported label.
        val businessID = data?.let { runCatching { JSONObject(it).optString("businessID") }.getOrNull() }
        val entry = businessID?.let { config.customMessageRenderers[it] }
            ?: return context.getString(R.string.message_list_summary_unsupported)
        return entry.summary(MessageRenderContext(message, false, config))
    }
}
