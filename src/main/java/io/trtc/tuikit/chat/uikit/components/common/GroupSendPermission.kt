/*
 * Decides whether the logged-in user may send in a group by fetching the group's info and the
 * user's own member record in parallel, then mapping mute state and role onto a Status. check is
 * the callback entry point, and it delivers the result of resolve on the main thread. resolve
 * returns UNAVAILABLE for a blank group ID, missing login, SDK errors, thrown exceptions, a login
 * change mid-check or a timeout. sdkResult turns each SDK callback into a suspend call that yields
 * null on failure.
 */
package io.trtc.tuikit.chat.uikit.components.common

import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object GroupSendPermission {
    const val MUTED_ERROR_CODE = 10017

    private const val CHECK_TIMEOUT_MS = 4_000L

    fun interface Callback {
        fun onResult(status: Status)
    }

    enum class Status(val reason: String?, val code: Int) {
        ALLOWED(null, 0),
        ADMIN_ALL_MUTED(null, 0),
        GROUP_MUTED("该群已开启全员禁言", MUTED_ERROR_CODE),
        MEMBER_MUTED("你已被禁言，暂时无法发送消息", MUTED_ERROR_CODE),
        UNAVAILABLE("暂时无法确认群发言权限，请稍后重试", -1)
    }

    @JvmStatic
    fun check(groupId: String, callback: Callback) {
        // Each call starts its own scope on the main dispatcher; immediate skips re-dispatch when
        // already on the main thread.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            callback.onResult(resolve(groupId))
        }
    }

    internal suspend fun resolve(groupId: String): Status = withContext(Dispatchers.Main.immediate) {
        val manager = V2TIMManager.getInstance()
        val loginUserId = manager.loginUser?.takeIf { it.isNotBlank() }
        // Login status 1 means logged in
        if (groupId.isBlank() || loginUserId == null || manager.loginStatus != 1) {
            return@withContext Status.UNAVAILABLE
        }

        val groupManager = V2TIMManager.getGroupManager()
        // One four-second limit covers both requests together; on expiry the block yields null,
        // which becomes UNAVAILABLE.
        withTimeoutOrNull(CHECK_TIMEOUT_MS) {
            coroutineScope {
                // Both requests are started before either is awaited, so they run concurrently.
                val groupDeferred = async {
                    sdkResult<List<V2TIMGroupInfoResult>> { callback ->
                        groupManager.getGroupsInfo(listOf(groupId), callback)
                    }
                }
                val memberDeferred = async {
                    sdkResult<List<V2TIMGroupMemberFullInfo>> { callback ->
                        groupManager.getGroupMembersInfo(groupId, listOf(loginUserId), callback)
                    }
                }

                val groupResults = groupDeferred.await()
                val groupInfo = groupResults
                    ?.firstOrNull { it.resultCode == 0 && it.groupInfo?.groupID == groupId }
                    ?.groupInfo
                val memberResults = memberDeferred.await()
                val member = memberResults?.firstOrNull { it.userID == loginUserId }
                // Login is checked again after the awaits, so a result fetched for a user who
                // logged out or switched meanwhile is not reported.
                if (groupInfo == null || member == null || manager.loginUser != loginUserId
                    || manager.loginStatus != 1
                ) {
                    return@coroutineScope Status.UNAVAILABLE
                }

                // A member role of 0 is undefined, so fall back to the role from the group info
                val role = member.role.takeUnless { it == 0 }
                    ?: groupInfo.role
                // Times are in seconds; a zero or negative server time falls back to the local
                // clock divided down to seconds.
                val serverTime = manager.serverTime.takeIf { it > 0L }
                    ?: (System.currentTimeMillis() / 1000)
                // Roles: 200 = ordinary member, 300 = admin
                when {
                    // The personal mute is tested first, so it wins over any role: with muteUntil
                    // 1000 and serverTime 900 the result is MEMBER_MUTED even for role 300.
                    member.muteUntil > serverTime -> Status.MEMBER_MUTED
                    role == 0 -> Status.UNAVAILABLE
                    // With all-muted set, roles other than 200 or 300 reach the else branch and
                    // get ALLOWED.
                    groupInfo.isAllMuted && role == 200 ->
                        Status.GROUP_MUTED
                    groupInfo.isAllMuted && role == 300 ->
                        Status.ADMIN_ALL_MUTED
                    else -> Status.ALLOWED
                }
            }
        } ?: Status.UNAVAILABLE
    }

    private suspend fun <T> sdkResult(request: (V2TIMValueCallback<T>) -> Unit): T? =
        suspendCancellableCoroutine { continuation ->
            val callback = object : V2TIMValueCallback<T> {
                override fun onSuccess(result: T?) {
                    // The isActive guard skips resuming after cancellation, such as a timeout, and
                    // stops a second resume.
                    if (continuation.isActive) {
                        continuation.resume(result)
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (continuation.isActive) {
                        // The error code and description are dropped; callers only see null.
                        continuation.resume(null)
                    }
                }
            }
            try {
                request(callback)
            } catch (_: RuntimeException) {
                // A synchronous throw from the request also resolves to null rather than escaping.
                if (continuation.isActive) {
                    continuation.resume(null)
                }
            }
        }
}
