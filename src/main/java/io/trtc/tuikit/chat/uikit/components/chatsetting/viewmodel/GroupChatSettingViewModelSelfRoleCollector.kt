/*
 * Adapts a GroupMemberRole collector so it accepts GroupInfo values and receives each one's own
 * role.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelSelfRoleCollector<T>(private val collector: FlowCollector<GroupMemberRole>): FlowCollector<T> {
    /**
     * A null GroupInfo is treated as GroupMemberRole.MEMBER, so the downstream never receives
     * null.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.selfRole ?: GroupMemberRole.MEMBER)
    }

}
