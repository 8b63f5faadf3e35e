/*
 * Chooses play or push mode for AtomicLiveView; PLAY_VIEW is the constructor default.
 */
package io.trtc.tuikit.atomicxcore.api.view

enum class AtomicLiveViewType {
    PLAY_VIEW,
    PUSH_VIEW
}
