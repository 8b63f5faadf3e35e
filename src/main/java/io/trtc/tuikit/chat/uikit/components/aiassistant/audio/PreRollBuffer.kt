package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

import io.trtc.tuikit.chat.uikit.components.messageinput.asr.RealtimeAsrPacketBuffer

/** Audio packets held back while the ASR session starts; the input's packet buffer does the same job. */
typealias PreRollBuffer = RealtimeAsrPacketBuffer
