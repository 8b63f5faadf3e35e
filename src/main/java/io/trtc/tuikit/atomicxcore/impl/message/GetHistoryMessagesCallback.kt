/*
 * Bridges the IM SDK's history-message callback to a suspended coroutine: success resumes it with
 * the message list, and error resumes it with a ChatException built from the SDK code and
 * description.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class GetHistoryMessagesCallback(
    private val continuation: CancellableContinuation<List<V2TIMMessage>?>
) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }

    override fun onSuccess(value: List<V2TIMMessage>) {
        continuation.resume(value)
    }
}
