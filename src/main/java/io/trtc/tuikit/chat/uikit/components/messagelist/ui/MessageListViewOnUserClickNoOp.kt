/*
 * A String callback that does nothing with the ID passed to it, so clicks go unhandled.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal object MessageListViewOnUserClickNoOp : (String) -> Unit {

    /**
     * MessageListView 行为：无操作处理器。供本包内MessageListView子组件使用。
     */
    override fun invoke(messageId: String) {
        // Intentionally empty.
    }
}
