/*
 * Adapts an Int collector so it accepts GroupInfo values and receives each one's member count.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelMemberCountCollector<T>(private val collector: FlowCollector<Int>): FlowCollector<T> {
    /**
     * A null GroupInfo counts as 0 members.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.memberCount ?: 0)
    }

}
