package io.trtc.tuikit.chat.uikit.components.chatsetting.permission

import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.ADMIN
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.MEMBER
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.OWNER
import io.trtc.tuikit.atomicxcore.api.group.GroupType

/**
 * Which roles may perform an action in a group of a given type.
 *
 * Work groups are private groups among friends: every member may edit the profile and invite, only
 * the owner removes members, there are no admins and nobody joins without an invitation. Live
 * rooms (AVChatRoom) show members and their profiles to owner and admins only and take no
 * invitations; communities show member profiles to owner and admins only. The owner dismisses the
 * group; everyone else may quit, and the owner may quit a work group too.
 */
object GroupPermissionManager {
    private val all = setOf(OWNER, ADMIN, MEMBER)
    private val managers = setOf(OWNER, ADMIN)
    private val owner = setOf(OWNER)
    private val none = emptySet<GroupMemberRole>()

    private fun allowedRoles(groupType: GroupType, permission: GroupPermission): Set<GroupMemberRole> {
        val work = groupType == GroupType.WORK
        val live = groupType == GroupType.AVCHATROOM
        return when (permission) {
            GroupPermission.GET_GROUP_MEMBER_LIST -> if (live) managers else all
            GroupPermission.GET_GROUP_MEMBER_INFO ->
                if (live || groupType == GroupType.COMMUNITY) managers else all
            GroupPermission.SET_GROUP_NAME,
            GroupPermission.SET_GROUP_AVATAR,
            GroupPermission.SET_GROUP_NOTIFICATION -> if (work) all else managers
            GroupPermission.ADD_GROUP_MEMBER -> when (groupType) {
                GroupType.WORK, GroupType.MEETING -> all
                GroupType.AVCHATROOM -> none
                else -> managers
            }
            GroupPermission.REMOVE_GROUP_MEMBER -> if (work) owner else managers
            GroupPermission.SET_GROUP_MEMBER_ROLE -> if (work) none else owner
            GroupPermission.MUTE_ALL_MEMBERS,
            GroupPermission.MUTE_GROUP_MEMBER -> managers
            GroupPermission.SET_JOIN_GROUP_APPROVAL_TYPE -> if (work) none else managers
            GroupPermission.SET_INVITE_TO_GROUP_APPROVAL_TYPE -> if (live) none else managers
            GroupPermission.QUIT_GROUP -> if (work) all else setOf(ADMIN, MEMBER)
            GroupPermission.DISMISS_GROUP -> owner
        }
    }

    fun canPerformAction(groupType: GroupType, role: GroupMemberRole, permission: GroupPermission): Boolean =
        role in allowedRoles(groupType, permission)
}
