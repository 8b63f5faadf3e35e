/*
 * Reports only failures, with their code and description, to an optional lambda; success is a
 * no-op, and a null lambda drops failures too.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class SetMemberRoleFailureHandler(
    private val onFailure: ((Int, String) -> Unit)?
) : CompletionHandler {
    override fun onSuccess() {
        // no-op
    }

    override fun onFailure(code: Int, desc: String) {
        onFailure?.invoke(code, desc)
    }
}
