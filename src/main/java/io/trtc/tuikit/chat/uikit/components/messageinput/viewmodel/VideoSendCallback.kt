/*
 * Handles the outcome of a video message send: both outcomes are logged under the
 * MessageInputViewModel tag, and every failure also shows the send-failed notice with its error
 * code.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.util.Log
import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class VideoSendCallback(private val model: MessageInputViewModel, private val context: Context) : CompletionHandler {
        override fun onSuccess() {
            Log.i("MessageInputViewModel", "send video message success.")
        }

        override fun onFailure(code: Int, desc: String) {
            Log.e("MessageInputViewModel", "send video message failed, code: $code, desc: $desc.")
            model.showSendFailed(context, code)
        }
    }
