/*
 * A Boolean callback that does nothing with the multi-select state it receives.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal object MessageListViewOnMultiSelectStateNoOp : (Boolean) -> Unit {

    /**
     * 处理:无操作处理器。
     */
    override fun invoke(
        value: Boolean,
    ) {
        // Intentionally empty.
    }
}
