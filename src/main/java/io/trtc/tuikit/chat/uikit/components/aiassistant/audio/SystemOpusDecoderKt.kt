package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

/**
 * File-private, so the decoder class logs with its own literal.
 */
private const val TAG: String = "SystemOpusDecoder"
