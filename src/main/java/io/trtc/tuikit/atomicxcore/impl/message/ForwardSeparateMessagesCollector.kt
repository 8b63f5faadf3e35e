/*
 * Awaits every forward task in list order, then reports once to the completion handler: failure
 * with the last recorded ChatException's code and message, or success otherwise.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import kotlinx.coroutines.Deferred

internal class ForwardSeparateMessagesCollector(
    private val deferredList: List<Deferred<Result<Unit>>>,
    private val completion: CompletionHandler?
) {
    suspend fun collect() {
        var lastError: Pair<Int, String>? = null
        for (deferred in deferredList) {
            val result = deferred.await()
            val exception = result.exceptionOrNull()
            // Only ChatException failures are recorded, so other exception types still end in
            // onSuccess; a later error overwrites an earlier one, and a null message becomes "".
            if (exception is ChatException) {
                lastError = Pair(exception.errorCode, exception.message ?: "")
            }
        }
        if (lastError != null) {
            completion?.onFailure(lastError.first, lastError.second)
        } else {
            completion?.onSuccess()
        }
    }
}
