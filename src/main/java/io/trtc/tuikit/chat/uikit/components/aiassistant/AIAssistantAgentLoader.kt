/*
 * Callback contract that hands agents to onResult rather than returning them.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

fun interface AIAssistantAgentLoader {
    fun load(onResult: (List<AIAssistantAgent>) -> Unit)
}
