package io.trtc.tuikit.atomicxcore.api

/**
 * Receives one page of a list and the cursor of the next page ("" when there is none).
 */
interface ListResultCompletionHandler<T> {
    fun onSuccess(list: List<T>, cursor: String)
    fun onFailure(code: Int, desc: String)
}
