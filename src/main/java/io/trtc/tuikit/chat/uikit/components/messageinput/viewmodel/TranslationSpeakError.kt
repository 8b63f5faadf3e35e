/*
 * Forwards the speak error to the wrapped action unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslationSpeakError(
    private val onError: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onError()
    }
}
