/*
 * Payload updater that sets a downloaded file's local path on file messages by copying them and
 * returns any other payload type unchanged.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload

internal class DownloadFileMediaOnSuccessUpdate(private val filePath: String) : (MessagePayload) -> MessagePayload {

    override fun invoke(message: MessagePayload): MessagePayload =
        (message as? FileMessagePayload)?.copy(filePath = filePath) ?: message
}
