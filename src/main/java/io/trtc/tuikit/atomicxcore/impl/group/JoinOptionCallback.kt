/*
 * Completes a suspended change to the join option. Success resumes the coroutine with Unit. An SDK
 * error resumes it through ContactContinuations with a ChatException.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class JoinOptionCallback(
    private val continuation: CancellableContinuation<Unit>
) : V2TIMCallback {

    override fun onSuccess() {
        continuation.resume(Unit)
    }

    override fun onError(code: Int, desc: String?) {
        // The description is passed on as received, even when it is null.
        ContactContinuations.resumeWithException(
            ChatException(code, desc),
            continuation
        )
    }
}
