package io.trtc.tuikit.atomicxcore.api.group

/** A member of a group. */
data class GroupMember(
    var userID: String,
    var nickname: String? = null,
    var avatarURL: String? = null,
    var nameCard: String? = null,
    var role: GroupMemberRole = GroupMemberRole.MEMBER,
    var friendRemark: String? = null,
    var muteUntil: Long = 0
)
