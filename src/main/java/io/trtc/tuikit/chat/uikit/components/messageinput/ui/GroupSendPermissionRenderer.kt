/*
 * Passes each collected group send-permission status straight to the input view for rendering.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission

internal class GroupSendPermissionRenderer(private val view: MessageInputView) {

    suspend operator fun invoke(status: GroupSendPermission.Status) {
        view.renderGroupSendPermission(status)
    }
}
