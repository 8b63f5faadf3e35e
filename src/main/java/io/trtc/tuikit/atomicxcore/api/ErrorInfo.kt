package io.trtc.tuikit.atomicxcore.api

/** Code and message of a failed operation, as passed to [CompletionHandler.onFailure]. */
data class ErrorInfo(val code: Int, val message: String)
