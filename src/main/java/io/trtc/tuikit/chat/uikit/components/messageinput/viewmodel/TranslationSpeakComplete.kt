/*
 * Forwards the speak-complete signal to the wrapped action unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslationSpeakComplete(
    private val onComplete: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onComplete()
    }
}
