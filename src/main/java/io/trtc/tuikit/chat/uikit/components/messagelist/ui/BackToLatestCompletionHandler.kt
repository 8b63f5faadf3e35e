/*
 * Handles the result of one reload-to-latest request. Results are dropped unless requestId still
 * matches the view's latest reload request, so a newer request overrides older callbacks.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.CompletionHandler

/**
 * MessageListView 行为：BackToLatestCompletionHandler。供本包内MessageListView子组件使用。
 */
class BackToLatestCompletionHandler(
    private val requestId: Long,
    private val view: MessageListView,
) : CompletionHandler {
    /**
     * 处理:requestId等于latestReloadRequestId=view.latestReloadSucceeded。
     */
    override fun onSuccess() {
        // Success only marks the reload as succeeded while that reload is still in progress.
        if (requestId != view.latestReloadRequestId || !view.isReloadingLatest) {
            return
        }
        view.latestReloadSucceeded = true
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
        // Failure resets all reload state on the view's message queue and refreshes the floating
        // entry.
        view.post {
            if (requestId != view.latestReloadRequestId) {
                return@post
            }
            // Cancels the pending timeout so it cannot fire after this reset.
            view.removeCallbacks(view.latestReloadTimeoutRunnable)
            view.isReloadingLatest = false
            view.latestReloadSucceeded = false
            view.scrollToLatestAfterReload = false
            view.updateFloatingEntryForScroll()
        }
    }
}
