/*
 * Adapts a GroupType collector so it accepts GroupInfo values and receives each one's group type.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelGroupTypeCollector<T>(private val collector: FlowCollector<GroupType>): FlowCollector<T> {
    /**
     * A null GroupInfo is reported as GroupType.WORK, so the downstream never receives null.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.groupType ?: GroupType.WORK)
    }

}
