package io.trtc.tuikit.chat.uikit.components.chatsetting.permission

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo

/**
 * Whether the user may perform the action in this group, by its type and the user's own role.
 */
fun allowsMemberAction(info: GroupInfo, permission: GroupPermission): Boolean {
    val type = info.groupType ?: return false
    val role = info.selfRole ?: return false
    return GroupPermissionManager.canPerformAction(type, role, permission)
}
