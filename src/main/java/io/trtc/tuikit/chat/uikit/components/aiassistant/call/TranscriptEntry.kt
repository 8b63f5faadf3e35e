/*
 * One transcript row: who spoke, the text, and whether it failed.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call

data class TranscriptEntry(
    val isFromUser: Boolean,
    val text: String,
    val isFailed: Boolean = false
)
