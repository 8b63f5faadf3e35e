/*
 * Supplies a no-argument function that always reports a null text to its completion callback.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

internal class AudioToTextCompletion(private val onCompleted: (text: String?) -> Unit) : () -> Unit {
    override operator fun invoke() {
        onCompleted(null)
    }
}
