/*
 * Observable loaded members of one group, and whether more pages remain.
 */
package io.trtc.tuikit.atomicxcore.api.group

import kotlinx.coroutines.flow.StateFlow

data class GroupMemberState(
    val memberList: StateFlow<List<GroupMember>>,
    val hasMoreMembers: StateFlow<Boolean>
)
