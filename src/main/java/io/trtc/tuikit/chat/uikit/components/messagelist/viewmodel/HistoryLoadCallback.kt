/*
 * Turns a history-load completion into a coroutine result: the caller resumes with null on success
 * or a (code, description) pair on failure.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlin.coroutines.resume

class HistoryLoadCallback(
    private val pending: kotlinx.coroutines.CancellableContinuation<Pair<Int, String>?>
) : CompletionHandler {
    override fun onSuccess() {
        if (pending.isActive) {
            pending.resume(null)
        }
    }

    override fun onFailure(code: Int, desc: String) {
        if (pending.isActive) {
            pending.resume(code to desc)
        }
    }
}
