package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Turns the lookup callback into a suspending result that never throws; callers always get a list.
 */
internal class FindMessagesCallback(
    continuation: CancellableContinuation<List<V2TIMMessage>>
) : V2TIMValueCallback<List<V2TIMMessage>> {
    private val continuation = continuation

    // A failed lookup is reported as "nothing found" rather than as an error
    override fun onError(code: Int, desc: String?) {
        continuation.resume(emptyList())
    }

    override fun onSuccess(messages: List<V2TIMMessage>?) {
        // A null result is treated the same as finding no messages.
        continuation.resume(messages ?: emptyList())
    }
}
