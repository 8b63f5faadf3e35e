package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

/**
 * File-private, so TtsSession logs with its own literal.
 */
private const val TAG: String = "TtsSession"
