/*
 * Handles the outcome of a face message send: success runs the optional callback, and failure
 * shows the send-failed notice with its error code when a context is available.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class FaceSendCallback(private val onSuccessCallback: (() -> Unit)?, private val context: Context?, private val model: MessageInputViewModel) : CompletionHandler {
        override fun onSuccess() {
            onSuccessCallback?.invoke()
        }

        override fun onFailure(code: Int, desc: String) {
            if (context != null) model.showSendFailed(context, code)
        }
    }
