/*
 * Wraps an optional callback so that it runs only on a true result; a false result or a null
 * callback does nothing.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

internal class AudioSendResult(private val onSubmitted: (() -> Unit)?) : (Boolean) -> Unit {
    override operator fun invoke(success: Boolean) {
        if (success) onSubmitted?.invoke()
    }
}
