/*
 * Shows a failed send as an error toast on the view's context. The toast uses the failure
 * description when it has non-blank text, and otherwise the library's send-failed string.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.chat.uikit.R

class SendTextFailureToast(private val view: MessageInputView) : CompletionHandler {
    /**
     * Success shows nothing.
     */
    override fun onSuccess() = Unit
    override fun onFailure(code: Int, desc: String) {
        AtomicToast.show(
            view.context,
            desc.takeIf { it.isNotBlank() } ?: view.context.getString(R.string.message_input_send_failed),
            AtomicToast.Style.ERROR,
        )
    }
}
