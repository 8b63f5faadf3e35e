package io.trtc.tuikit.chat.uikit.components.messagelist.ui

/**
 * 忽略不需要 UI 立即响应的状态回调。
 */
internal object MessageListViewChatbotBooleanNoOp : (Boolean) -> Unit {
    /**
     * 处理:空实现。
     */
    override fun invoke(
        value: Boolean,
    ) {
        // Intentionally empty.
    }
}
