/*
 * Callback contract that delivers a handoff status to onResult.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant

fun interface AIAssistantHandoffStatusLoader {
    fun load(onResult: (AIAssistantHandoffStatus) -> Unit)
}
