/*
 * Adapts a GroupJoinOption collector so it accepts GroupInfo values and receives each one's join
 * option.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelJoinOptionCollector<T>(private val collector: FlowCollector<GroupJoinOption>): FlowCollector<T> {
    /**
     * A null GroupInfo falls back to GroupJoinOption.ANY, and a value that is neither GroupInfo
     * nor null makes the cast throw.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.joinOption ?: GroupJoinOption.ANY)
    }

}
