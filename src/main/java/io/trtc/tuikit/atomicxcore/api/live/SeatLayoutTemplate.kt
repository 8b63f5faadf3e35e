/*
 * Models seat layouts as a sealed hierarchy, so a when over it can be exhaustive: video layouts
 * are parameterless singletons, while audio salon and karaoke layouts carry their seat count as
 * data.
 */
package io.trtc.tuikit.atomicxcore.api.live

/**
 * Seat Layout Template
 */
sealed class SeatLayoutTemplate {

    /**
     * As data objects, these singletons print as their bare name, such as VideoLandscape4Seats,
     * and compare equal only to themselves.
     */
    data object VideoLandscape4Seats : SeatLayoutTemplate()
    data object VideoLandscape10Seats : SeatLayoutTemplate()
    data object VideoLeftFocus9Seats : SeatLayoutTemplate()

    data object VideoFixedGrid9Seats : SeatLayoutTemplate()
    data object VideoUniformGrid9Seats : SeatLayoutTemplate()
    data object VideoFixedFloat7Seats : SeatLayoutTemplate()

    data object VideoDynamicGrid9Seats : SeatLayoutTemplate()
    data object VideoDynamicFloat7Seats : SeatLayoutTemplate()
    data object VideoPortrait10Seats : SeatLayoutTemplate()

    // Audio Salon
    data class AudioSalon(val seatCount: Int) : SeatLayoutTemplate()

    // Karaoke
    data class Karaoke(val seatCount: Int) : SeatLayoutTemplate()
}
