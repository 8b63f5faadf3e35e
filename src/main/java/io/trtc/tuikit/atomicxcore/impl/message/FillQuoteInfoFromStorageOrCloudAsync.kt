/*
 * Resolves quoted messages from local storage first and falls back to the cloud for the rest.
 * Storage hits are merged into the store's message list on the main dispatcher in a
 * compare-and-set retry loop. The misses are passed on in one batch after that merge finishes.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageQuoteInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MessageListStoreImpl.fillQuoteInfoFromStorageOrCloudAsync(messages: List<MessageInfo>) {
    // Duplicate quoted IDs are collapsed so that each one is looked up only once.
    val msgIds = messages.map { it.quoteInfo?.msgID ?: "" }.distinct()
    // Storage results without a msgID are dropped, and the rest are keyed by ID for the lookup
    // below.
    val storageMap = findMessages(msgIds).mapNotNull { msg -> msg.msgID?.let { it to msg } }.toMap()
    val localUpdates = mutableMapOf<String, MessageQuoteInfo>()
    val cloudNeeded = mutableListOf<MessageInfo>()
    for (msg in messages) {
        val q = msg.quoteInfo ?: continue
        val rm = storageMap[q.msgID]
        if (rm == null) cloudNeeded.add(msg)
        else localUpdates[msg.msgID] = buildFullQuoteInfo(rm, q)
    }
    localUpdates.takeIf { it.isNotEmpty() }?.let { updates ->
        withContext(Dispatchers.Main) {
            while (true) {
                val current = _messageList.value
                val updated = current.map { m ->
                    updates[m.msgID]?.let { mergeResolvedQuoteInfo(m, it) } ?: m
                }
                if (_messageList.compareAndSet(current, updated)) break
            }
        }
    }
    // Quotes not found in local storage are resolved from the cloud
    fillQuoteInfoFromCloud(cloudNeeded)
}
