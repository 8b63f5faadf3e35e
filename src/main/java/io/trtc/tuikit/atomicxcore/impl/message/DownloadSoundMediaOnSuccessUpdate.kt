/*
 * Payload updater that copies an audio payload with the downloaded sound path, leaving non-audio
 * payloads untouched.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload

internal class DownloadSoundMediaOnSuccessUpdate(private val soundPath: String) : (MessagePayload) -> MessagePayload {

    override fun invoke(message: MessagePayload): MessagePayload =
        (message as? AudioMessagePayload)?.copy(audioPath = soundPath) ?: message
}
