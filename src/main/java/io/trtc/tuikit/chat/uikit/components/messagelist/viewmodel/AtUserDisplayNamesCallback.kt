/*
 * Turns an IM SDK user-profile lookup into a suspended coroutine's result: a map from user ID to
 * display name. A failed lookup resumes the coroutine with an empty map rather than an exception.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.resume

class AtUserDisplayNamesCallback(
    private val continuation: kotlinx.coroutines.CancellableContinuation<Map<String, String>>
) : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
    override fun onSuccess(result: List<V2TIMUserFullInfo>?) {
        // Only an active continuation is resumed; resuming one that has already been resumed would
        // throw.
        if (!continuation.isActive) {
            return
        }
        // Fall back to the user ID when the nickname is missing or blank.
        continuation.resume(result.orEmpty().associate { info ->
            info.userID to info.nickName
                ?.takeIf { it.isNotBlank() }
                .orEmpty()
                .ifEmpty { info.userID }
        })
    }

    override fun onError(code: Int, desc: String?) {
        if (continuation.isActive) {
            continuation.resume(emptyMap())
        }
    }
}
