/*
 * Handles a resend by ignoring both its success and its failure.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

class ResendCompletionCallback : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) = Unit
}
