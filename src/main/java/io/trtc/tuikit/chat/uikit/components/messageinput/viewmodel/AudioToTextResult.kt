/*
 * Supplies a no-argument function that passes the text captured at construction to the completion
 * callback.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

internal class AudioToTextResult(private val onCompleted: (text: String?) -> Unit, private val text: String) : () -> Unit {
    override operator fun invoke() {
        onCompleted(text)
    }
}
