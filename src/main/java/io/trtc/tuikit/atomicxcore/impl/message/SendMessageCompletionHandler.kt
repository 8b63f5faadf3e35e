/*
 * Bridges a CompletionHandler to a suspended coroutine: success resumes the continuation with
 * Unit, and failure resumes it by throwing a ChatException built from the code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class SendMessageCompletionHandler(
    private val continuation: CancellableContinuation<Unit>,
) : CompletionHandler {
    override fun onFailure(code: Int, desc: String) {
        continuation.resumeWithException(ChatException(code, desc))
    }

    override fun onSuccess() {
        continuation.resume(Unit)
    }
}
