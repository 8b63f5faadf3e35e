/*
 * Forwards the speak-start signal to the wrapped action unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslationSpeakStart(
    private val onStart: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onStart()
    }
}
