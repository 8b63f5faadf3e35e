package io.trtc.tuikit.chat.uikit.components.messagelist.ui

/**
 * 忽略用户点击回调。
 */
internal object MessageListViewChatbotUserClickNoOp : (String) -> Unit {
    /**
     * 处理:空实现。
     */
    override fun invoke(
        value: String,
    ) {
        // Intentionally empty.
    }
}
