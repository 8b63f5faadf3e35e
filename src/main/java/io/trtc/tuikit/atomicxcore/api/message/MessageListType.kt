package io.trtc.tuikit.atomicxcore.api.message

/** Which list a load fills: the history, or the pinned messages. */
enum class MessageListType {
    HISTORY,
    PINNED
}
