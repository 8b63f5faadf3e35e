package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal class MessageInputViewSetupVoiceTranscriptionDraftListeners21(private val view: MessageInputView) : () -> Unit {
    override fun invoke() {
        // Callback that hides the voice transcription draft.
        view.hideVoiceTranscriptionDraft()
    }
}
