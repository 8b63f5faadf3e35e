/*
 * Turns a (code, message) error into a no-argument failure call, dropping both values.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

private class TranslateRecordErrorCallback(
    private val onFailure: () -> Unit
) : (Int, String) -> Unit {
    override fun invoke(code: Int, message: String) {
        onFailure()
    }
}
