/*
 * Reports a combined failure for loading messages in both directions with fixed code 6005 and both
 * error strings, where null prints as "null".
 */
package io.trtc.tuikit.atomicxcore.impl.message

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

internal class LoadTwoSideMessagesFailure(
    private val completion: CompletionHandler?,
    private val olderError: String?,
    private val newerError: String?
) {
    fun invoke() {
        completion?.onFailure(
            6005,
            "Failed to load messages. Older error: $olderError, Newer error: $newerError"
        )
    }
}
