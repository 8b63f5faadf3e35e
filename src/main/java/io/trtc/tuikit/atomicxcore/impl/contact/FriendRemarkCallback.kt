/*
 * Bridges a result-less SDK callback for a friend remark change to a coroutine, resuming with Unit
 * on success or with a ChatException from the SDK's code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.Unit
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class FriendRemarkCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMCallback {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess() {
        continuation.resume(Unit)
    }
}
