/*
 * A Boolean callback that discards its value and has no effect.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal object MessageListViewSetupBooleanNoOp : (Boolean) -> Unit {

    /**
     * 处理:无操作处理器。
     */
    override fun invoke(
        value: Boolean,
    ) {
        // Intentionally empty.
    }
}
