/*
 * Handles one attempt to fetch the blacklist: on SDK error code 6015 it schedules another request
 * through ContactStoreImpl.requestBlackList after a delay, and on any other error it resumes the
 * waiting coroutine with a ChatException. The retry count lives in a Ref.IntRef shared by all
 * attempts, so each new callback sees the incremented value. On success, each friend is converted
 * with the store's convertToContactInfo, flagged as blacklisted and collected by user ID.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.impl.ai.CollectionCapacity
import io.trtc.tuikit.atomicxcore.impl.common.ChatException

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class RequestBlackListCallback(
    private val continuation: CancellableContinuation<Map<String, ContactInfo>>,
    private val store: ContactStoreImpl,
    private val baseDelayMs: Long,
    private val incrementDelayMs: Long,
    private val attempt: Ref.IntRef,
    private val maxDelayMs: Long
) : V2TIMValueCallback<List<V2TIMFriendInfo>> {

    override fun onError(code: Int, desc: String?) {
        if (code == 6015) {
            // Retry after a linearly growing delay, capped at maxDelayMs
            val delayMs = (baseDelayMs + attempt.element * incrementDelayMs).coerceAtMost(maxDelayMs)
            // The counter is bumped before the retry is launched, so the next failure computes its
            // delay from the new value; for example, base 500, increment 250 and max 2000 give
            // waits of 500, 750 and 1000 ms, and 2000 ms from attempt 6 on.
            attempt.element += 1
            // The wait runs on the store's scope, so this SDK callback returns at once; the same
            // continuation and counter are handed to the next request.
            store.scope.launch {
                delay(delayMs)
                ContactStoreImpl.requestBlackList(
                    continuation, store, baseDelayMs, incrementDelayMs, attempt, maxDelayMs
                )
            }
        } else {
            ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
        }
    }

    override fun onSuccess(infoList: List<V2TIMFriendInfo>?) {
        // A null list gives an empty map.
        val contacts = infoList?.map { info ->
            val contact = store.convertToContactInfo(info)
            contact.isInBlacklist = true
            contact
        }.orEmpty()
        // LinkedHashMap keeps the SDK's order; a later contact with the same userID overwrites the
        // earlier one but stays in the earlier slot.
        val result = LinkedHashMap<String, ContactInfo>(
            CollectionCapacity.computeMapCapacity(contacts, 10, 16)
        )
        for (contact in contacts) {
            result[contact.userID] = contact
        }
        continuation.resume(result)
    }
}
