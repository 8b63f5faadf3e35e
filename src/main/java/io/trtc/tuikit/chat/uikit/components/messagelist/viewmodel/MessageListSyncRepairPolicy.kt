package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload

/**
 * Decides whether a loaded message page is in an abnormal sync state.
 */
class MessageListSyncRepairPolicy(
    private val nowSecondsProvider: () -> Long = { System.currentTimeMillis() / 1000 }
) {
    /**
     * A loaded message page is treated as corrupted when either of the following holds:
     *
     *  1. **Stale empty stream**: it contains a STREAM message sent at least
     *     [STREAM_SETTLE_SECONDS] ago whose content is still empty and which has not been
     *     marked stream-ended.
     *  2. **Timestamp inversion**: the positive timestamps, taken in list order, are not
     *     monotonic in the direction given by the first and last of them.
     */
    fun isCorrupted(messages: List<MessageInfo>): Boolean {
        // Fewer than two messages is never corrupted, even when the only message is a stale
        // stream.
        if (messages.size < 2) return false
        return hasStaleUnfilledStream(messages) ||
            hasTimestampInversion(messages)
    }

    private fun hasStaleUnfilledStream(messages: List<MessageInfo>): Boolean {
        // With now = 1000, staleBefore = 940, so a stream sent at 940 or earlier counts.
        val staleBefore = nowSecondsProvider() - STREAM_SETTLE_SECONDS
        return messages.any { message ->
            if (message.messageType != MessageType.STREAM) return@any false
            val timestamp = message.timestamp ?: 0L
            if (timestamp <= 0L || timestamp > staleBefore) return@any false
            val payload = message.messagePayload as? StreamMessagePayload ?: return@any false
            // An empty stream that has already ended is valid and does not count.
            payload.markdown.isEmpty() && !payload.isStreamEnded
        }
    }

    private fun hasTimestampInversion(messages: List<MessageInfo>): Boolean {
        // Missing and non-positive timestamps are dropped here, so they cannot cause an inversion.
        val timestamps = messages.mapNotNull { it.timestamp?.takeIf { value -> value > 0L } }
        if (timestamps.size < 2) return false
        // Equal first and last timestamps read as ascending; equal neighbours never count. So [3,
        // 5, 3] is an inversion because 3 follows 5.
        val isDescending = timestamps.first() > timestamps.last()
        return timestamps.zipWithNext().any { (previous, next) ->
            if (isDescending) next > previous else next < previous
        }
    }

    companion object {
        /**
         * Stream settle threshold (seconds).
         */
        private const val STREAM_SETTLE_SECONDS = 60L
    }
}
