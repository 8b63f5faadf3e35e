/*
 * Adapts the input view into a plain no-argument callback that clears its voice transcription
 * overlay state.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal class ClearVoiceTranscriptionOverlayCallback(private val view: MessageInputView) : () -> Unit {
    override fun invoke() {
        view.clearVoiceTranscriptionOverlayState()
    }
}
