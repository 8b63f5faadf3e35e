/*
 * Stores the fetched group application list and its unread count in GroupStoreImpl's state, then
 * reports success. On error code 6015 it does not report failure. Instead it launches a coroutine
 * on store.scope that waits and then calls requestGroupApplicationList again with the same
 * settings and the same attempt counter.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMGroupApplicationResult
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class GroupApplicationListCallback(
    private val store: GroupStoreImpl,
    private val completion: CompletionHandler?,
    private val baseDelayMs: Long,
    private val incrementDelayMs: Long,
    private val attempt: Ref.IntRef,
    private val maxDelayMs: Long
) : V2TIMValueCallback<V2TIMGroupApplicationResult> {

    override fun onSuccess(result: V2TIMGroupApplicationResult?) {
        // A null result sets the count to 0 and the list to empty.
        store._unreadApplicationCount.value = result?.unreadCount ?: 0
        store._applicationList.value = store.convertToGroupApplicationList(
            result?.groupApplicationList ?: emptyList()
        )
        completion?.onSuccess()
    }

    override fun onError(code: Int, desc: String?) {
        // On error 6015 retry after a growing delay, capped at maxDelayMs
        if (code == 6015) {
            // The delay is read before the counter is incremented, so the first retry waits
            // baseDelayMs. For example, base 1000, increment 500 and attempt 2 give 2000, which
            // maxDelayMs may then lower.
            val nextDelay = (baseDelayMs + incrementDelayMs * attempt.element).coerceAtMost(maxDelayMs)
            // The counter is a shared Ref, so the increment carries into the next request.
            attempt.element++
            store.scope.launch {
                delay(nextDelay)
                store.requestGroupApplicationList(
                    completion = completion,
                    baseDelayMs = baseDelayMs,
                    incrementDelayMs = incrementDelayMs,
                    attempt = attempt,
                    maxDelayMs = maxDelayMs
                )
            }
        } else {
            // Any other code ends the request, with a fixed message if the description is null.
            completion?.onFailure(code, desc ?: "Get group application list failed")
        }
    }
}
