/*
 * Keeps a group's send permission current by combining a polling loop with IM SDK group callbacks,
 * both calling the view model's refresh for the same group ID. Invoking the watcher registers one
 * listener, then loops until its coroutine is cancelled or a refresh throws. The SDK callbacks are
 * plain functions that cannot suspend, so they launch refreshes into the scope passed to invoke.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel.MessageInputViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * At 30_000 ms the loop refreshes about twice a minute, even when no group events arrive.
 */
private const val REFRESH_INTERVAL_MS = 30_000L

/**
 * Keeps the send permission of a group up to date.
 *
 * Refreshes it periodically, and immediately when the group's mute state or info changes, or when
 * the logged-in user's member info or administrator role changes. The group listener is removed
 * when the watching coroutine ends.
 */
internal class GroupSendPermissionWatcher(
    private val vm: MessageInputViewModel,
    private val groupId: String
) {

    /**
     * The listener is registered on the shared manager, so callbacks about other groups, or with a
     * null group ID, are skipped here.
     */
    private fun refreshIfGroupChanged(scope: CoroutineScope, changedGroup: String?) {
        if (changedGroup == groupId) {
            scope.launch {
                vm.refreshGroupSendPermission(groupId)
            }
        }
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        val manager = V2TIMManager.getInstance()
        val listener = object : V2TIMGroupListener() {
            override fun onAllGroupMembersMuted(groupID: String?, isMute: Boolean) {
                refreshIfGroupChanged(scope, groupID)
            }

            override fun onGroupInfoChanged(groupID: String?, changeInfos: List<V2TIMGroupChangeInfo>?) {
                refreshIfGroupChanged(scope, groupID)
            }

            override fun onMemberInfoChanged(groupID: String?, changeInfoList: List<V2TIMGroupMemberChangeInfo>?) {
                // A member change matters only if it includes the logged-in user; a null list
                // fails the == true check and counts as no change.
                val selfChanged = changeInfoList?.any { it.userID == manager.loginUser } == true
                if (selfChanged) refreshIfGroupChanged(scope, groupID)
            }

            override fun onGrantAdministrator(groupID: String?, opUser: V2TIMGroupMemberInfo?, memberList: List<V2TIMGroupMemberInfo>?) {
                val selfChanged = memberList?.any { it.userID == manager.loginUser } == true
                if (selfChanged) refreshIfGroupChanged(scope, groupID)
            }

            override fun onRevokeAdministrator(groupID: String?, opUser: V2TIMGroupMemberInfo?, memberList: List<V2TIMGroupMemberInfo>?) {
                val selfChanged = memberList?.any { it.userID == manager.loginUser } == true
                if (selfChanged) refreshIfGroupChanged(scope, groupID)
            }
        }
        manager.addGroupListener(listener)
        try {
            // Refreshing before the delay fetches the permission as soon as watching starts rather
            // than after the first interval.
            while (true) {
                vm.refreshGroupSendPermission(groupId)
                delay(REFRESH_INTERVAL_MS)
            }
        } finally {
            manager.removeGroupListener(listener)
        }
    }
}
