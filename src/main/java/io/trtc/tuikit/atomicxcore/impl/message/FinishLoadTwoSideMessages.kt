/*
 * Commits a two-sided load to the store by publishing the merged list, setting the older and newer
 * flags, requesting supplemental data, then signalling completion.
 */
package io.trtc.tuikit.atomicxcore.impl.message

import com.tencent.imsdk.v2.V2TIMMessage

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption

internal fun MessageListStoreImpl.finishLoadTwoSideMessages(
    messageList: List<MessageInfo>,
    olderMessages: List<V2TIMMessage>,
    option: MessageLoadOption,
    newerMessages: List<V2TIMMessage>,
    completion: CompletionHandler? = null
) {
    _messageList.value = messageList
    // A full page means more may exist: with pageCount 20, 20 older results set the flag true and
    // 19 set it false.
    _hasOlderMessages.value = olderMessages.size >= option.pageCount
    _hasNewerMessages.value = newerMessages.size >= option.pageCount
    fetchMessageSupplementalData(messageList)
    completion?.onSuccess()
}
