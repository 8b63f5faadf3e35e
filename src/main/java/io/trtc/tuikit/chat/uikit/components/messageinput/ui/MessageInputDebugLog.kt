/*
 * A callable logger that writes messages at debug level under one fixed tag.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.util.Log

internal object MessageInputDebugLog : (String) -> Unit {
    override fun invoke(message: String) {
        Log.d("MsgInput.View", message)
    }
}
