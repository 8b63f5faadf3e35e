/*
 * Receives the push token with its channel label, or a final error.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

interface TokenCallback {
    fun onSuccess(token: String, manufacturer: String)

    fun onError(code: Int, message: String)
}
