/*
 * Which way from MessageLoadOption's cursor a page of messages extends.
 */
package io.trtc.tuikit.atomicxcore.api.message

enum class MessageLoadDirection {
    OLDER,
    NEWER,
    BOTH
}
