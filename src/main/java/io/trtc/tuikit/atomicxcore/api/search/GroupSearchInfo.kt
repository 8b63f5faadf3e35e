/*
 * A group found by search. Only groupID is required, and the defaults describe a WORK group with
 * zero members whose join and invite options are ANY.
 */
package io.trtc.tuikit.atomicxcore.api.search

import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupType

data class GroupSearchInfo(
    val groupID: String,
    val groupName: String? = null,
    val avatarURL: String? = null,
    val groupType: GroupType = GroupType.WORK,
    val notice: String? = null,
    val memberCount: Int = 0,
    val joinOption: GroupJoinOption = GroupJoinOption.ANY,
    val inviteOption: GroupInviteOption = GroupInviteOption.ANY
)
