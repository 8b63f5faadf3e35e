/*
 * Receives speech-to-text output for one message. It broadcasts the text with its message ID and
 * language through NotificationCenter, then completes the caller's handler.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter

internal class ConvertVoiceToTextCallback(
    private val completion: CompletionHandler?,
    private val msgId: String,
    private val language: String
) : V2TIMValueCallback<String> {

    override fun onError(code: Int, desc: String?) {
        completion?.onFailure(code, desc.orEmpty())
    }

    override fun onSuccess(result: String?) {
        // Null or empty text counts as a failure with code 6017, and no notification is posted.
        if (result.isNullOrEmpty()) {
            completion?.onFailure(6017, "Conversion result is null")
            return
        }
        NotificationCenter.post(
            "voice_convert_to_text",
            mapOf(
                "messageID" to msgId,
                "language" to language,
                "asrText" to result
            )
        )
        // The handler completes only after the post has been made.
        completion?.onSuccess()
    }
}
