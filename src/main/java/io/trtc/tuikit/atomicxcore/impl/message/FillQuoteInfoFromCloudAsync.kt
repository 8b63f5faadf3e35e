/*
 * Resolves each quoted message from the cloud and merges the results into the store's message
 * list. A quote that the cloud cannot return is recorded with status DELETED. Messages without
 * quote info are skipped, and when there are no updates the list is not touched.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageListStoreImpl.fillQuoteInfoFromCloudAsync(messages: List<MessageInfo>) {
    val updates = mutableMapOf<String, MessageQuoteInfo>()
    for (msg in messages) {
        val q = msg.quoteInfo ?: continue
        val rm = findQuotedMessageFromCloud(q)
        // A quoted message that the cloud no longer has is marked as deleted
        updates[msg.msgID] = if (rm == null) q.copy(status = MessageStatus.DELETED)
        else buildFullQuoteInfo(rm, q)
    }
    if (updates.isEmpty()) return
    withContext(Dispatchers.Main) {
        while (true) {
            val current = _messageList.value
            val updated = current.map { m ->
                updates[m.msgID]?.let { mergeResolvedQuoteInfo(m, it) } ?: m
            }
            // If another writer replaced the list in the meantime, the update is recomputed on the
            // newer list instead of overwriting it.
            if (_messageList.compareAndSet(current, updated)) break
        }
    }
}
