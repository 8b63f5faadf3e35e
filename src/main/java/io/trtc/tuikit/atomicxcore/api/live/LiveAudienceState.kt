/*
 * Groups a live room's audience list, audience count, admin list and message-banned users as
 * observable StateFlows.
 */
package io.trtc.tuikit.atomicxcore.api.live

import kotlinx.coroutines.flow.StateFlow

data class LiveAudienceState(
        val audienceList: StateFlow<List<LiveUserInfo>>,
        val audienceCount: StateFlow<Int>,
        val adminList: StateFlow<List<LiveUserInfo>>,
        val messageBannedUserList: StateFlow<List<LiveUserInfo>>
)
