/*
 * Models an assistant agent and derives its one-to-one conversation ID and shown name.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

data class AIAssistantAgent(
    val id: String,
    val name: String,
    val welcome: String,
    val imUserId: String,
    val imNickname: String,
) {
    val conversationID: String
        get() = "c2c_$imUserId"

    /**
     * Blank nickname falls back to name, then to imUserId.
     */
    val displayName: String
        get() = imNickname.ifBlank { name }.ifBlank { imUserId }
}
