/*
 * Resumes a coroutine that is waiting for a group's attributes. It resumes with the SDK's
 * key-value map, or with a ChatException carrying the SDK error code and description.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.contact.ContactContinuations
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GroupAttributesCallback(
    private val continuation: CancellableContinuation<Map<String, String>>
) : V2TIMValueCallback<Map<String, String>> {

    override fun onSuccess(attributes: Map<String, String>?) {
        // A null map resumes the coroutine with an empty map, so the caller always receives a
        // non-null map.
        continuation.resume(attributes ?: emptyMap())
    }

    override fun onError(code: Int, desc: String?) {
        ContactContinuations.resumeWithException(ChatException(code, desc), continuation)
    }
}
