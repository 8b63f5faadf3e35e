/*
 * After a layout pass, re-applies list alignment and requests paging at either edge during a user
 * scroll. It then syncs read receipts and the floating entry.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.layout.MessageListLayoutManager

internal class ScrollAfterLayoutAction(
    private val view: MessageListView,
    private val recyclerView: RecyclerView,
) : () -> Unit {
    /**
     * 处理:MessageListLayoutManager->view.boundaryPagingPolicy.shouldLoadNewer=view.loadMoreNewerMessageFromScroll。
     */
    override fun invoke(
    ) {
        view.alignmentController.applyAlignmentImmediately()
        // With any other layout manager, this returns early and skips paging, read receipts and
        // the floating-entry update.
        val layoutManager = recyclerView.layoutManager as? MessageListLayoutManager ?: return
        val itemCount = layoutManager.itemCount
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // Paging runs only during a user scroll session. Newer and older loads can both be
        // requested in the same pass.
        if (view.isUserScrollSession) {
            if (view.boundaryPagingPolicy.shouldLoadNewer(firstVisibleIndex = firstVisible)) {
                view.loadMoreNewerMessageFromScroll()
            }
            if (view.boundaryPagingPolicy.shouldLoadOlder(
                    lastVisibleIndex = lastVisible,
                    dataListSize = itemCount,
                )
            ) {
                view.viewModel.loadMoreOlderMessage()
            }
        }
        // Runs whether or not paging was requested.
        view.readReceiptController.syncVisibleReadReceipts()
        view.updateFloatingEntryForScroll()
    }
}
