/*
 * Sealed marker for input events; implementers must share this package and module.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.state

sealed interface InputEvent
