/*
 * Converts a flow of optional group info into a flow of booleans that tell whether the member-list
 * permission holds, one per upstream value.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionFlow(
    private val flow: Flow<GroupInfo?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PermissionCollector(collector))
    }
}
