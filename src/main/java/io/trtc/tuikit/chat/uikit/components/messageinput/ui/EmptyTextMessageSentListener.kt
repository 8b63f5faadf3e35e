/*
 * A shared listener that does nothing when a text message is sent.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal object EmptyTextMessageSentListener : () -> Unit {
    override fun invoke() {}
}
