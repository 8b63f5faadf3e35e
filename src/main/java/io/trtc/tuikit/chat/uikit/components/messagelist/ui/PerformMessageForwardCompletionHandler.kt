/*
 * Handles the result of a message forward. On success it leaves multi-select mode only when
 * exitMultiSelect was set. On failure it shows a warning toast.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.chat.uikit.R

/**
 * MessageListView 行为：PerformMessageForwardCompletionHandler。供本包内MessageListView子组件使用。
 */
class PerformMessageForwardCompletionHandler(
    private val exitMultiSelect: Boolean,
    private val view: MessageListView,
) : CompletionHandler {
    /**
     * 处理:exitMultiSelect=view.viewModel.exitMultiSelectMode。
     */
    override fun onSuccess() {
        if (exitMultiSelect) {
            view.viewModel.exitMultiSelectMode()
        }
    }

    /**
     * 请求失败 UI 状态。
     *
     * @param code 错误码。
     * @param desc 错误描述。
     */
    override fun onFailure(
        code: Int,
        desc: String,
    ) {
        // Shows the error description if it has non-whitespace text. Otherwise it falls back to
        // the generic forward-failed string.
        AtomicToast.show(
            view.context,
            desc.ifBlank { view.context.getString(R.string.message_list_forward_failed_tip) },
            AtomicToast.Style.WARNING,
        )
    }
}
