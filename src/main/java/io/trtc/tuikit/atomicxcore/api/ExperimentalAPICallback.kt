/*
 * Callback carrying a numeric result code, a message and a JSON string.
 */
package io.trtc.tuikit.atomicxcore.api

interface ExperimentalAPICallback {
    fun onResult(code: Int, message: String, jsonStr: String)
}
