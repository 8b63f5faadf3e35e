/*
 * Adapts two optional lambdas to CompletionHandler by passing success, or failure with its code
 * and description, to them; a null lambda leaves that outcome ignored.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class CallbackCompletionHandler(
    private val onSuccess: (() -> Unit)?,
    private val onFailure: ((Int, String) -> Unit)?
) : CompletionHandler {
    override fun onSuccess() {
        onSuccess?.invoke()
    }

    override fun onFailure(code: Int, desc: String) {
        onFailure?.invoke(code, desc)
    }
}
