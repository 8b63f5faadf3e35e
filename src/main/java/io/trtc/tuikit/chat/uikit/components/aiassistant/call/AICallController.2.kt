package io.trtc.tuikit.chat.uikit.components.aiassistant.call

/**
 * Private to this file, so other files in the package declare their own TAG.
 */
private const val TAG = "AICallController"
