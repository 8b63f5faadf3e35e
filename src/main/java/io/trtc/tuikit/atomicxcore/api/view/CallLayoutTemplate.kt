package io.trtc.tuikit.atomicxcore.api.view

/**
 * How CallCoreView lays out the participants: a grid, a large view with a floating small one, or picture-in-picture.
 */
enum class CallLayoutTemplate { Grid, Float, Pip }

/**
 * Speaking-volume steps that pick the volume icon beside a participant.
 */
enum class VolumeLevel { Mute, Low, Medium, High, Peak }

/**
 * Whether a LiveCoreView plays others' streams or pushes the local one.
 */
enum class CoreViewType { PLAY_VIEW, PUSH_VIEW }
