/*
 * Handles removing a reaction by ignoring both success and failure.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

class ReactionRemoveCallback : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) = Unit
}
