/*
 * Forwards the notification text of each upstream value, cast to a nullable GroupInfo, using an
 * empty string when the group or its notification is null.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val notification = (value as GroupInfo?)?.notification ?: ""
        collector.emit(notification)
    }
}
