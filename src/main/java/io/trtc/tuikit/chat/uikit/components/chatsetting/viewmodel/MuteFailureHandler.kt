/*
 * Forwards only failures, with their code and description, to the optional lambda; success does
 * nothing, and a null lambda also leaves failures unreported.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class MuteFailureHandler(
    private val onFailure: ((Int, String) -> Unit)?
) : CompletionHandler {
    override fun onSuccess() {
        // no-op
    }

    override fun onFailure(code: Int, desc: String) {
        onFailure?.invoke(code, desc)
    }
}
