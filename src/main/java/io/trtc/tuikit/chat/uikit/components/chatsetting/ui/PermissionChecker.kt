/*
 * Packages canPerformAction as a predicate over group type, member role and permission, so callers
 * can check rights through a plain function value.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission

internal fun GroupChatSettingView.permissionChecker(): (GroupType, GroupMemberRole, GroupPermission) -> Boolean {
    return { groupType, role, permission -> canPerformAction(groupType, role, permission) }
}
