/*
 * Handles the outcome of a file message send: success is ignored, and each failure shows the
 * send-failed notice with its error code through the view model.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class FileSendCallback(private val model: MessageInputViewModel, private val context: Context) : CompletionHandler {
        override fun onSuccess() {
        }

        override fun onFailure(code: Int, desc: String) {
            model.showSendFailed(context, code)
        }
    }
