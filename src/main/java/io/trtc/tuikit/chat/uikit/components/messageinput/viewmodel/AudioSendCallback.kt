/*
 * Handles the outcome of an audio message send: success and failure are both logged, and a failure
 * reaches the user through the view model only in one case.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import android.content.Context
import android.util.Log
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission

internal class AudioSendCallback(private val context: Context?, private val model: MessageInputViewModel) : CompletionHandler {
        override fun onSuccess() {
            Log.i("MessageInputViewModel", "send audio message success.")
        }

        override fun onFailure(code: Int, desc: String) {
            Log.e("MessageInputViewModel", "send audio message failed, code: $code, desc: $desc.")
            // Any other failure code is only logged, and a null context also skips the notice.
            if (code == GroupSendPermission.MUTED_ERROR_CODE && context != null) {
                model.showSendFailed(context, code)
            }
        }
    }
