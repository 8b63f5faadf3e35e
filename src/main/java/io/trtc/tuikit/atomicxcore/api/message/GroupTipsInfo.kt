/*
 * Models the events a group tips message can report, one data class per event, so a when over
 * GroupTipsInfo can cover every case without an else branch; TipsMessagePayload carries a list of
 * them. Most cases name the operator as opUser and add what changed, the list cases name each
 * affected member, and Unknown carries no data at all.
 */
package io.trtc.tuikit.atomicxcore.api.message

import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember

/** One event told by a group tips message; `opUser` is who did it. */
sealed class GroupTipsInfo {
    /**
     * The only case with no operator: member is the user who joined.
     */
    data class JoinGroup(val member: GroupMember) : GroupTipsInfo()
    data class QuitGroup(val opUser: GroupMember) : GroupTipsInfo()
    data class PinGroupMessage(val opUser: GroupMember) : GroupTipsInfo()
    data class UnpinGroupMessage(val opUser: GroupMember) : GroupTipsInfo()
    data class InviteToGroup(val opUser: GroupMember, val memberList: List<GroupMember>) : GroupTipsInfo()
    data class KickedFromGroup(val opUser: GroupMember, val memberList: List<GroupMember>) : GroupTipsInfo()
    data class SetGroupAdmin(val opUser: GroupMember, val memberList: List<GroupMember>) : GroupTipsInfo()
    data class CancelGroupAdmin(val opUser: GroupMember, val memberList: List<GroupMember>) : GroupTipsInfo()
    data class ChangeGroupName(val opUser: GroupMember, val groupName: String) : GroupTipsInfo()
    data class ChangeGroupIntroduction(val opUser: GroupMember, val introduction: String) : GroupTipsInfo()
    data class ChangeGroupNotification(val opUser: GroupMember, val notification: String) : GroupTipsInfo()
    data class ChangeGroupAvatar(val opUser: GroupMember, val avatarURL: String) : GroupTipsInfo()
    /**
     * newOwner is a plain string, not a GroupMember like the other cases' users.
     */
    data class ChangeGroupOwner(val opUser: GroupMember, val newOwner: String) : GroupTipsInfo()
    data class ChangeGroupMuteAll(val opUser: GroupMember, val isMuteAll: Boolean) : GroupTipsInfo()
    data class ChangeJoinGroupApproval(val opUser: GroupMember, val joinOption: GroupJoinOption) : GroupTipsInfo()
    data class ChangeInviteToGroupApproval(val opUser: GroupMember, val inviteOption: GroupInviteOption) : GroupTipsInfo()
    /**
     * The only case that adds isMe, a flag alongside the muted member list and muteTime.
     */
    data class MuteGroupMember(
        val opUser: GroupMember,
        val isMe: Boolean,
        val memberList: List<GroupMember>,
        val muteTime: Long
    ) : GroupTipsInfo()
    /**
     * A data object, so every Unknown is the same instance and compares equal.
     */
    data object Unknown : GroupTipsInfo()
}
