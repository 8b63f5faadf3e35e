/*
 * Turns a callback-based initial group member load into a suspending result, resuming with true on
 * success and false on failure and dropping the code and description; each continuation must be
 * resumed at most once.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class LoadInitialGroupMembersCallback(private val continuation: CancellableContinuation<Boolean>) : CompletionHandler {
        override fun onSuccess() {
            continuation.resume(true)
        }

        override fun onFailure(code: Int, desc: String) {
            continuation.resume(false)
        }
    }
