/*
 * Resumes a coroutine waiting on user profile lookups with the SDK's list of full user info, or
 * with a ChatException built from the SDK's error code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class UserInfoListCallback(
    private val continuation: CancellableContinuation<List<V2TIMUserFullInfo>>
) : V2TIMValueCallback<List<V2TIMUserFullInfo>> {

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(userInfoList: List<V2TIMUserFullInfo>?) {
        // Null from the SDK becomes an empty list, so callers only need to handle a possibly empty
        // result.
        continuation.resume(userInfoList ?: emptyList())
    }
}
