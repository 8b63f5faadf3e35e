/*
 * Turns the SDK's list-shaped group info reply into one V2TIMGroupInfo for a waiting coroutine.
 * Only a zero result code together with non-null group info counts as success. Every other case
 * resumes the coroutine with a ChatException.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GroupInfoCallback(
    private val continuation: CancellableContinuation<V2TIMGroupInfo>
) : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {

    override fun onSuccess(resultList: List<V2TIMGroupInfoResult>?) {
        // Only the first entry is examined, and any later entries are ignored.
        val result = resultList?.firstOrNull()
        if (result?.resultCode == 0 && result.groupInfo != null) {
            continuation.resume(result.groupInfo)
        } else {
            // A null or empty list gives code -1 with "No group info returned". A nonzero entry
            // passes its own code and message.
            ContactContinuations.resumeWithException(
                ChatException(
                    result?.resultCode ?: -1,
                    result?.resultMessage ?: "No group info returned"
                ),
                continuation
            )
        }
    }

    override fun onError(code: Int, desc: String?) {
        // Transport-level SDK errors also become a ChatException.
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }
}
