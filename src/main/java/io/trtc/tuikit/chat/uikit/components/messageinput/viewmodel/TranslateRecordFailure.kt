/*
 * Forwards a no-argument failure to the wrapped action unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslateRecordFailure(
    private val onFailure: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onFailure()
    }
}
