/*
 * Holds the observable call data as separate StateFlows: the active call, recent calls with a
 * paging cursor, the local participant, all participants, and per-key speaker volumes and network
 * qualities. The recent-call and participant sets are LinkedHashSets, so they keep insertion
 * order. The fields are vars, so a holder can swap in a whole flow.
 */
package io.trtc.tuikit.atomicxcore.api.call

import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import kotlinx.coroutines.flow.StateFlow

data class CallState(
    var activeCall: StateFlow<CallInfo>,
    var recentCalls: StateFlow<LinkedHashSet<CallInfo>>,
    var cursor: StateFlow<String>,
    var selfInfo: StateFlow<CallParticipantInfo>,
    var allParticipants: StateFlow<LinkedHashSet<CallParticipantInfo>>,
    var speakerVolumes: StateFlow<Map<String, Int>>,
    var networkQualities: StateFlow<Map<String, NetworkQuality>>
)
