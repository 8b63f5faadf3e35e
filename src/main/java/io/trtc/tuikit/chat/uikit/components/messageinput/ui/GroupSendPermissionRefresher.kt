/*
 * Wraps a refresh of one group's send permission as a suspending call that takes no arguments.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.MessageInputViewModel

internal class GroupSendPermissionRefresher(
    private val vm: MessageInputViewModel,
    private val groupId: String,
) {
    suspend operator fun invoke() {
        vm.refreshGroupSendPermission(groupId)
    }
}
