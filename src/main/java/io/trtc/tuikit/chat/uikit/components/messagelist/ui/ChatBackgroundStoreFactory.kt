package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.content.Context
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore

/**
 * 创建聊天背景的 MMKV 存储。
 *
 * @property context Android 上下文。
 */
internal class ChatBackgroundStoreFactory(
    private val context: Context,
) : () -> MmkvChatBackgroundStore {
    /**
     * 处理:MmkvChatBackgroundStore。
     */
    override fun invoke(
    ): MmkvChatBackgroundStore =
        MmkvChatBackgroundStore(context)
}
