/*
 * A shared listener that ignores text-message-sent notifications.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

internal object NoOpTextMessageSentListener : () -> Unit {
    override fun invoke() {}
}
