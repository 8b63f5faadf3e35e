/*
 * Turns the SDK's friend-info result list into a map keyed by user ID and resumes the waiting
 * coroutine with it, or with a ChatException on SDK error.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class FriendInfoResultMapCallback(
    private val continuation: CancellableContinuation<Map<String, V2TIMFriendInfoResult>>
) : V2TIMValueCallback<List<V2TIMFriendInfoResult>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(result: List<V2TIMFriendInfoResult>?) {
        // Entries with a non-zero resultCode are dropped, as are those whose friendInfo or userID
        // is null or empty; a null list yields an empty map, and if two entries share a userID,
        // toMap keeps the later one.
        val map = result
            .orEmpty()
            .filter { it.resultCode == 0 }
            .mapNotNull { infoResult ->
                val userID = infoResult.friendInfo?.userID
                if (userID.isNullOrEmpty()) {
                    null
                } else {
                    userID to infoResult
                }
            }
            .toMap()
        continuation.resume(map)
    }
}
