/*
 * Error handler for a failed voice-to-text conversion, run as a no-argument function. An error
 * code that AsrServiceError reports as service-unavailable may open a full dialog. Every other
 * outcome ends in a localized error toast.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messageinput.asr.AsrServiceError
import io.trtc.tuikit.chat.uikit.components.messageinput.ui.AsrServiceUnavailableDialog

private class ConvertVoiceToTextFailure(
    private val code: Int?,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val shouldShowFullDialog = code?.let(AsrServiceError::isServiceUnavailable) == true
        // A null code counts as not unavailable. When showOnce returns false, control falls
        // through to the toast instead of returning.
        if (shouldShowFullDialog && AsrServiceUnavailableDialog.showOnce(context)) {
            return
        }
        val errorMsg = context.getString(R.string.message_input_convert_to_text_failed)
        AtomicToast.show(context, errorMsg, AtomicToast.Style.ERROR)
    }
}
