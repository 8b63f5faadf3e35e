/*
 * Holds StateFlows for a status, for connected, invitee and candidate seat-user lists, for one
 * nullable applicant, and for a candidates cursor string.
 */
package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

data class CoHostState(
    val coHostStatus: StateFlow<CoHostStatus>,
    val connected: StateFlow<List<SeatUserInfo>>,
    val invitees: StateFlow<List<SeatUserInfo>>,
    val applicant: StateFlow<SeatUserInfo?>,
    val candidatesCursor: StateFlow<String>,
    val candidates: StateFlow<List<SeatUserInfo>>
)
