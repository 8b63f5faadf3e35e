/*
 * A String callback that discards the user ID passed to it and has no effect.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal object MessageListViewSetupUserClickNoOp : (String) -> Unit {

    /**
     * MessageListView 行为：无操作处理器。供本包内MessageListView子组件使用。
     */
    override fun invoke(userID: String) {
        // Intentionally empty.
    }
}
