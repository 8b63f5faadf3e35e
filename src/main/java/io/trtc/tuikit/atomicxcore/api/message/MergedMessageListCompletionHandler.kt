/*
 * Receives downloadMergedMessageList's messages inside a merged message, or an error.
 */
package io.trtc.tuikit.atomicxcore.api.message

interface MergedMessageListCompletionHandler {
    fun onSuccess(messageList: List<MessageInfo>)

    fun onFailure(code: Int, desc: String)
}
