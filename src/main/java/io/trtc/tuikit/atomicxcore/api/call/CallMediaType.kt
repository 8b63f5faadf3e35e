/*
 * Pairs each call media kind with a fixed integer value: Audio is 1 and Video is 2.
 */
package io.trtc.tuikit.atomicxcore.api.call

enum class CallMediaType(val value: Int) {
    Audio(1),
    Video(2)
}
