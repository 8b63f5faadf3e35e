/*
 * Adapts the input view into a plain callback that calls its text-submitted handler.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal class SubmitTextCallback(private val view: MessageInputView) : () -> Unit {
    override fun invoke() {
        view.handleTextSubmitted()
    }
}
