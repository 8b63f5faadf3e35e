/*
 * Adds an extension form of the group permission check and wraps the callback-based group info
 * fetch as a suspending function; JvmName sets the class name Java callers use for these top-level
 * functions.
 */
@file:JvmName("GroupInfoPermission")

package io.trtc.tuikit.chat.uikit.components.chatsetting.permission

import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GetGroupInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Extension form of [allowsMemberAction]. */
fun GroupInfo.allowsMemberAction(permission: GroupPermission): Boolean = allowsMemberAction(this, permission)

/**
 * Fetches the group with the user's own role, or null when it cannot be fetched.
 */
suspend fun fetchGroupMemberAccess(groupID: String): GroupInfo? = suspendCancellableCoroutine { continuation ->
    GroupStore.shared.getGroupInfo(groupID, object : GetGroupInfoCompletionHandler {
        // isActive keeps a callback that arrives after cancellation from resuming the
        // continuation.
        override fun onSuccess(groupInfo: GroupInfo) {
            if (continuation.isActive) continuation.resume(groupInfo)
        }

        // Failure becomes null; code and desc are dropped.
        override fun onFailure(code: Int, desc: String) {
            if (continuation.isActive) continuation.resume(null)
        }
    })
}
