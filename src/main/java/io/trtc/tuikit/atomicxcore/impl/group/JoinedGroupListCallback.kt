/*
 * Resumes a coroutine that is waiting for the user's joined groups. It resumes with the SDK's list
 * of V2TIMGroupInfo, or with a ChatException built from the SDK error code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class JoinedGroupListCallback(
    private val continuation: CancellableContinuation<List<V2TIMGroupInfo>>
) : V2TIMValueCallback<List<V2TIMGroupInfo>> {

    override fun onSuccess(result: List<V2TIMGroupInfo>?) {
        // A null list resumes the coroutine with an empty list, so callers need no null check.
        continuation.resume(result ?: emptyList())
    }

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }
}
