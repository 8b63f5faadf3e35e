/*
 * Handles a group-call member pick by publishing a start-call event that carries the media type
 * and group given at construction.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.components.common.AtomicCallEventPublisher

private class GroupCallMemberSelected(
    private val mediaType: String,
    private val groupId: String
) : (List<GroupMember>) -> Unit {
    override fun invoke(selected: List<GroupMember>) {
        // Members with empty user IDs are dropped, so ["a", ""] becomes ["a"]. If no ID is left,
        // no event is published.
        val userIds = selected.map { it.userID }.filter { it.isNotEmpty() }
        if (userIds.isEmpty()) return
        AtomicCallEventPublisher.publishStartCall(userIds, mediaType, groupId)
    }
}
