/*
 * Resumes a suspended friend-deletion call with Unit when the first operation result reports code
 * 0, and with a ChatException built from the SDK error or from that result otherwise.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.Unit
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class DeleteFromFriendListCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
        // Later entries in the list are ignored; only the first decides the outcome.
        val result = results?.firstOrNull()
        // Comparing a nullable code with 0 is false for a missing result, so an empty or null list
        // is treated as a failure with a null code and info.
        if (result?.resultCode == 0) {
            continuation.resume(Unit)
        } else {
            ContactContinuations.resumeWithException(
                ChatException(result?.resultCode, result?.resultInfo), continuation
            )
        }
    }
}
