/*
 * Forwards each upstream value, cast to a nullable GroupInfo, as its avatar URL, sending an empty
 * string when the group or URL is null.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarUrlCollector<T>(
    private val collector: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val avatarUrl = (value as GroupInfo?)?.avatarURL ?: ""
        collector.emit(avatarUrl)
    }
}
