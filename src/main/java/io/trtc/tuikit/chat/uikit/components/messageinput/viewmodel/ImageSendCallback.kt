/*
 * Handles the outcome of an image message send: nothing happens on success, and every failure
 * passes its error code to the view model's send-failed notice.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class ImageSendCallback(private val model: MessageInputViewModel, private val context: Context) : CompletionHandler {
        override fun onSuccess() {
        }

        override fun onFailure(code: Int, desc: String) {
            model.showSendFailed(context, code)
        }
    }
