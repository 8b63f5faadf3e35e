/*
 * Resumes a suspended coroutine with true on success or false on failure, so the caller learns
 * only the outcome and the failure's code and description are dropped.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class LoadMembersResultHandler(
    private val continuation: CancellableContinuation<Boolean>
) : CompletionHandler {
    override fun onSuccess() {
        continuation.resume(true)
    }

    override fun onFailure(code: Int, desc: String) {
        continuation.resume(false)
    }
}
