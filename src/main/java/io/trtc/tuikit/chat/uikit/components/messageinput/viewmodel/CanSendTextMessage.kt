/*
 * Answers whether text may be sent, and returns true unconditionally.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

internal val CanSendTextMessage: () -> Boolean = {
        true
    }
