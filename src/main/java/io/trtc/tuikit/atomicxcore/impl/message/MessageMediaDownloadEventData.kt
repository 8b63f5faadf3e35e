/*
 * Carries a downloaded message's ID, its optional media quality and its payload as one
 * media-download event value.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MediaQuality
import io.trtc.tuikit.atomicxcore.api.message.MessagePayload

data class MessageMediaDownloadEventData(
    val messageID: String,
    val quality: MediaQuality?,
    val messagePayload: MessagePayload,
)
