package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.MessageInputViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Collects the view model's group send permission into the input view.
 */
internal class GroupSendPermissionObserver(
    private val vm: MessageInputViewModel,
    private val view: MessageInputView,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A newer status cancels a render still in progress, so only the newest status finishes
        // rendering.
        vm.groupSendPermission.collectLatest(GroupSendPermissionRenderer(view)::invoke)
    }
}
