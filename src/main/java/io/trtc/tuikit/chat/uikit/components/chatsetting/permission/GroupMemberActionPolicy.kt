package io.trtc.tuikit.chat.uikit.components.chatsetting.permission

import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole

/**
 * Who may act on whom: the owner removes admins and members, an admin removes members only, a
 * member removes nobody. Items whose role is unknown count as members.
 */
object GroupMemberActionPolicy {
    fun <T> filterRemovableMembers(selfRole: GroupMemberRole, items: List<T>, roleOf: (T) -> GroupMemberRole?): List<T> =
        items.filter {
            val role = roleOf(it) ?: GroupMemberRole.MEMBER
            when (selfRole) {
                GroupMemberRole.OWNER -> role != GroupMemberRole.OWNER
                GroupMemberRole.ADMIN -> role == GroupMemberRole.MEMBER
                else -> false
            }
        }
}
