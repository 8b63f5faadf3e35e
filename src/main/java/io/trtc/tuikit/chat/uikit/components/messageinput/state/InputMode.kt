/*
 * Lists the two modes the message input can be in: text or voice.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.state

enum class InputMode {
    TEXT,
    VOICE,
}
