/*
 * Passes the translated string unchanged to the wrapped success handler.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslateRecordSuccess(
    private val onSuccess: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(translated: String) {
        onSuccess(translated)
    }
}
