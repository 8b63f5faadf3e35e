/*
 * Resumes a coroutine waiting on the friend list with the SDK's list, or with a ChatException
 * built from the error code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class FriendListCallback(
    private val continuation: CancellableContinuation<List<V2TIMFriendInfo>>
) : V2TIMValueCallback<List<V2TIMFriendInfo>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(result: List<V2TIMFriendInfo>?) {
        // A null list from the SDK is passed on as an empty list, so callers never see null.
        continuation.resume(result ?: emptyList())
    }
}
