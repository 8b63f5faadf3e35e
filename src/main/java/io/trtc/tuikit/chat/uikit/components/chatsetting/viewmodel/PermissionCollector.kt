/*
 * Maps each optional group info to whether allowsMemberAction grants GET_GROUP_MEMBER_LIST for
 * that group, emitting one boolean per upstream value.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.allowsMemberAction
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<GroupInfo?> {
    override suspend fun emit(value: GroupInfo?) {
        // A null group always yields false, so no permission is reported until group info exists.
        val allowed = if (value == null) {
            false
        } else {
            allowsMemberAction(value, GroupPermission.GET_GROUP_MEMBER_LIST)
        }
        collector.emit(allowed)
    }
}
