package io.trtc.tuikit.atomicxcore.impl.view.call

/**
 * Internal top-level var: one value shared across the module, not per view.
 */
internal var callLocalViewPointer: String = ""
