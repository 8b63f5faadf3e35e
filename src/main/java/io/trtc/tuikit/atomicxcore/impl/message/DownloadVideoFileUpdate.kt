/*
 * Payload updater that sets the downloaded video path on a video payload through copy, and any
 * other payload is returned unchanged.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload

internal class DownloadVideoFileUpdate(private val videoPath: String) : (MessagePayload) -> MessagePayload {

    override fun invoke(message: MessagePayload): MessagePayload =
        (message as? VideoMessagePayload)?.copy(videoPath = videoPath) ?: message
}
