/*
 * Names the four phases an AI call can be in: idle, listening, thinking, speaking.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call

enum class AICallState {
    IDLE,
    LISTENING,
    THINKING,
    SPEAKING
}
