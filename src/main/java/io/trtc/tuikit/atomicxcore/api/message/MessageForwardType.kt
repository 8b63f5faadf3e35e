package io.trtc.tuikit.atomicxcore.api.message

/** Forward as one merged message, or message by message. */
enum class MessageForwardType {
    SEPARATE,
    MERGED
}
