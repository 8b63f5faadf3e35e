/*
 * Bridges a CompletionHandler callback to a suspended coroutine: success resumes it with true and
 * failure with false, discarding the failure's code and description.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class LoadMoreMembersResultHandler(
    private val continuation: CancellableContinuation<Boolean>
) : CompletionHandler {
    override fun onSuccess() {
        continuation.resume(true)
    }

    override fun onFailure(code: Int, desc: String) {
        continuation.resume(false)
    }
}
