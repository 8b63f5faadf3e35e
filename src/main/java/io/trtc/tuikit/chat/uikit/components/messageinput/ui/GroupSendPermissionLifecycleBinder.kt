/*
 * Ties a group chat's send permissions to the input view for the owner's lifecycle. A launched
 * coroutine mirrors the login user's forbidden flag into the view's global mute state and
 * collapses the input. Meanwhile, the calling coroutine refreshes the group's send permission on
 * each resume.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.MessageInputViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal class GroupSendPermissionLifecycleBinder(
    private val owner: LifecycleOwner,
    private val vm: MessageInputViewModel,
    private val view: MessageInputView,
    private val groupId: String,
) {
    /**
     * Suspends until the owner is destroyed, since repeatOnLifecycle returns only then, while the
     * launched collector lives in the given scope.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        scope.launch {
            vm.loginUserInfo
                .map { it?.isForbidden }
                .distinctUntilChanged()
                .collectLatest { forbidden ->
                    view.isGlobalMuteActive = forbidden == true
                    view.collapseInputForCurrentDisableState()
                }
        }
        // Refresh the group send permission every time the owner is resumed
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.refreshGroupSendPermission(groupId)
        }
    }
}
