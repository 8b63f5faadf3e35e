/*
 * Adapts a GroupInviteOption collector so it accepts GroupInfo values and receives each one's
 * invite option.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelInviteOptionCollector<T>(private val collector: FlowCollector<GroupInviteOption>): FlowCollector<T> {
    /**
     * A null GroupInfo falls back to GroupInviteOption.ANY, and a value that is neither GroupInfo
     * nor null makes the cast throw.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.inviteOption ?: GroupInviteOption.ANY)
    }

}
