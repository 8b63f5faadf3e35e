/*
 * Turns the SDK's result for muting all members into the result of a waiting coroutine. Success
 * resumes it with Unit, and failure resumes it with a ChatException.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class MuteAllMembersCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMCallback {

    override fun onSuccess() {
        continuation.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        // The SDK code and description are wrapped unchanged in the exception.
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }
}
