/*
 * Adapts the input view into a plain callback that hides its voice transcription draft.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal class HideVoiceTranscriptionDraftCallback(private val view: MessageInputView) : () -> Unit {
    override fun invoke() {
        view.hideVoiceTranscriptionDraft()
    }
}
