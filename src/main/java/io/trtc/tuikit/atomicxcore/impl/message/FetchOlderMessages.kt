/*
 * Fetches history the same way as the newer-message path but reverses the returned list; a thrown
 * failure becomes a failed Result.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageListGetOption

internal suspend fun MessageListStoreImpl.fetchOlderMessages(option: V2TIMMessageListGetOption): Result<List<V2TIMMessage>> {
    return runCatching {
        getHistoryMessages(option).reversed()
    }
}
