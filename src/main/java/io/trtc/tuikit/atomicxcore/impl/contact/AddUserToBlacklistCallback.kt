/*
 * Bridges the SDK's add-to-blacklist callback to a suspended coroutine, resuming it with Unit on
 * success and with a ChatException otherwise; errors go through
 * ContactContinuations.resumeWithException.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.Unit
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AddUserToBlacklistCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
        // Only the first operation result is read, so a request covering several users succeeds or
        // fails on that single entry.
        val result = results?.firstOrNull()
        // A null or empty list leaves result null, which fails this check and resumes with a
        // ChatException carrying a null code and info.
        if (result?.resultCode == 0) {
            continuation.resume(Unit)
        } else {
            ContactContinuations.resumeWithException(
                ChatException(result?.resultCode, result?.resultInfo), continuation
            )
        }
    }
}
