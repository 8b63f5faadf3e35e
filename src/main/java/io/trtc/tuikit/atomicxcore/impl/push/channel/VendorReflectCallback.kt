/*
 * Object handed to plugins; onServiceCallback forwards the code and message to onResult and
 * ignores the bundle.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

import android.os.Bundle

class VendorReflectCallback(
    private val onResult: (errorCode: Int, errorMessage: String?) -> Unit
) {
    fun onServiceCallback(errorCode: Int, errorMessage: String?, bundle: Bundle?) {
        onResult(errorCode, errorMessage)
    }
}
