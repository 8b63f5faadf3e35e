/*
 * Holds a mutable width, height and template ID, defaulting to 0, 0 and 600.
 */
package io.trtc.tuikit.atomicxcore.api.live

data class LiveCanvas(
    var w: Int = 0,
    var h: Int = 0,
    var templateID: Int = 600
)
