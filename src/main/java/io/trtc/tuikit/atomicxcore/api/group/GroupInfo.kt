package io.trtc.tuikit.atomicxcore.api.group

/** A group's profile and the signed-in user's role in it. Null fields are unknown (or left unchanged on update). */
data class GroupInfo(
    var groupID: String,
    var groupName: String? = null,
    var avatarURL: String? = null,
    var groupType: GroupType = GroupType.WORK,
    var notification: String? = null,
    var joinOption: GroupJoinOption = GroupJoinOption.ANY,
    var inviteOption: GroupInviteOption = GroupInviteOption.ANY,
    var memberCount: Int = 0,
    var isAllMuted: Boolean = false,
    var groupOwner: String? = null,
    var selfRole: GroupMemberRole = GroupMemberRole.MEMBER,
    var groupAttributes: Map<String, String>? = null
)
