/*
 * Pairs a message ID with its media download progress as one event payload.
 */
package io.trtc.tuikit.atomicxcore.impl.message

data class MessageMediaDownloadProgressEventData(
    val messageID: String,
    val downloadMediaProgress: Int
)
