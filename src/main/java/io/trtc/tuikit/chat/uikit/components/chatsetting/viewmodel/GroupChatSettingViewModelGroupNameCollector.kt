/*
 * Adapts a String collector so it accepts GroupInfo values and receives only each one's group
 * name.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

class GroupChatSettingViewModelGroupNameCollector<T>(private val collector: FlowCollector<String>): FlowCollector<T> {
    /**
     * A null GroupInfo is sent on as the empty string.
     */
    override suspend fun emit(value: T) {
        collector.emit((value as GroupInfo?)?.groupName ?: "")
    }

}
