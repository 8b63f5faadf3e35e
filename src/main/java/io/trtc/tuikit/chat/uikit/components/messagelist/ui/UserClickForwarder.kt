/*
 * Wraps an external user-click callback and passes each clicked String to it unchanged.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

/**
 * 将用户点击转发给外部回调。
 *
 * @property onUserClick 外部用户点击回调。
 */
internal class UserClickForwarder(
    private val onUserClick: (String) -> Unit,
) : (String) -> Unit {
    /**
     * 处理:用户点击回调。
     */
    override fun invoke(
        value: String,
    ) {
        onUserClick(value)
    }
}
