/*
 * Payload updater that copies a file message with the given local path, while non-file payloads
 * pass through as they are.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload

internal class DownloadFileMediaUpdate(private val filePath: String) : (MessagePayload) -> MessagePayload {

    override fun invoke(message: MessagePayload): MessagePayload =
        (message as? FileMessagePayload)?.copy(filePath = filePath) ?: message
}
