/*
 * Runs getHistoryMessages with the option inside runCatching, so a thrown failure returns as a
 * failed Result.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMMessageListGetOption

internal suspend fun MessageListStoreImpl.fetchNewerMessages(option: V2TIMMessageListGetOption): Result<List<V2TIMMessage>> {
    return runCatching {
        getHistoryMessages(option)
    }
}
