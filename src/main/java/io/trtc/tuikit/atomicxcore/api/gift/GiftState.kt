package io.trtc.tuikit.atomicxcore.api.gift

import kotlinx.coroutines.flow.StateFlow

/**
 * Gift State
 *
 * Provides observable gift state data, including available gift list and gift feature switch status.
 *
 * Topics:
 * - Gift list: Available gift catalog for the current live stream
 * - Feature availability: Whether gift feature is enabled for the current live stream
 *
 */
data class GiftState(

    /** Available gift list for the current live stream */
    val usableGifts: StateFlow<List<GiftCategory>>,

    /** Whether the gift feature is enabled for the current live stream */
    val isGiftEnabled: StateFlow<Boolean>,

    /** User gift statistics list */
    val userGiftStatisticsList: StateFlow<List<GiftStatisticInfo>>
)
