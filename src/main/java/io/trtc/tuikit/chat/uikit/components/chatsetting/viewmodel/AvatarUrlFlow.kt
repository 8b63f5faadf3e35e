/*
 * Turns a nullable GroupInfo flow into a String flow of avatar URLs, and each collect runs the
 * upstream through a new AvatarUrlCollector.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarUrlFlow(
    private val upstream: Flow<GroupInfo?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AvatarUrlCollector(collector))
    }
}
