/*
 * Derives a String flow of group notification text from a nullable GroupInfo flow, handing each
 * collect to the upstream with a new NotificationCollector.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NotificationFlow(
    private val upstream: Flow<GroupInfo?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(NotificationCollector(collector))
    }
}
