/*
 * Kinds of message content, with UNKNOWN as the default of a quoted message.
 */
package io.trtc.tuikit.atomicxcore.api.message

enum class MessageType {
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO,
    FILE,
    FACE,
    CUSTOM,
    TIPS,
    MERGED,
    STREAM,
    UNKNOWN
}
