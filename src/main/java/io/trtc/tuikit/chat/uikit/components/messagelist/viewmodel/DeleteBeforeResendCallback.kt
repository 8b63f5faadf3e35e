/*
 * Handles deleting a failed message before it is resent: success is ignored, and failure is only
 * logged with its code and description.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

class DeleteBeforeResendCallback : CompletionHandler {
    override fun onSuccess() = Unit

    override fun onFailure(code: Int, desc: String) {
        android.util.Log.e(
            "MessageListViewModel",
            "delete failed message before resend failed, code: $code, desc: $desc"
        )
    }
}
