package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

/**
 * Limits use 1024-based units: 28 * 1024 * 1024 = 29,360,128.
 */
const val IMAGE_MAX_SIZE = 28 * 1024 * 1024

const val GIF_IMAGE_MAX_SIZE = 10 * 1024 * 1024

const val FILE_MAX_SIZE = 100 * 1024 * 1024

const val VIDEO_MAX_SIZE = 100 * 1024 * 1024

const val AUDIO_MIN_RECORD_TIME: Int = 2000

const val AUDIO_MAX_RECORD_TIME: Int = 60000
