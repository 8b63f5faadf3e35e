/*
 * Resumes a coroutine waiting to remove a user from the blacklist, with Unit when the SDK's first
 * operation result has code 0 and with a ChatException otherwise.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.Unit
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class RemoveUserFromBlacklistCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
        // Only the first entry is examined; any further results for other users are not checked.
        val result = results?.firstOrNull()
        // A null or empty result list makes this false, so the coroutine fails with a
        // ChatException whose code and info are null.
        if (result?.resultCode == 0) {
            continuation.resume(Unit)
        } else {
            ContactContinuations.resumeWithException(
                ChatException(result?.resultCode, result?.resultInfo), continuation
            )
        }
    }
}
