/*
 * Applies a new displayed message list. Before submitting, it decides whether a change of first
 * message should clear a suppressed auto-scroll or trigger a scroll to the latest message. After
 * the adapter commits the list, it runs alignment, pending locate scrolls and read-receipt sync,
 * and finishes a latest-message reload if that reload is still current.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo

internal class SubmitDisplayedMessagesAction(
    private val view: MessageListView,
) : suspend (List<MessageInfo>) -> Unit {
    override suspend fun invoke(list: List<MessageInfo>) {
        view.removeRecalledNewMessagesFromFloatingEntry(list)
        val previousTopMessageId = view.adapter.currentList.firstOrNull()?.msgID
        val nextTopMessageId = list.firstOrNull()?.msgID
        // A suppression recorded for the old first message is used up once that message stops
        // being first. Example: the old first is A, suppressLatestAutoScrollFromMessageId is A,
        // and the new first is B, so suppression clears and no scroll to B follows.
        val shouldConsumeSuppressedAutoScroll = !previousTopMessageId.isNullOrBlank() &&
            previousTopMessageId == view.suppressLatestAutoScrollFromMessageId &&
            previousTopMessageId != nextTopMessageId
        if (shouldConsumeSuppressedAutoScroll) {
            view.clearSuppressedLatestAutoScroll()
        }
        // Keeps a reader who was at the latest position on the new first message; a suppression
        // used up just now skips this once.
        if (!previousTopMessageId.isNullOrBlank() &&
            !nextTopMessageId.isNullOrBlank() &&
            previousTopMessageId != nextTopMessageId &&
            !shouldConsumeSuppressedAutoScroll &&
            view.isAtLatestPosition()
        ) {
            view.locateCoordinator.requestScrollToLatestMessage(nextTopMessageId)
        }
        // Captured before submitting so the commit callback can tell whether a newer reload or
        // message list replaced this one.
        val requestId = view.latestReloadRequestId
        val expectedList = view.viewModel.messageList.value
        view.adapter.submitList(list) {
            if (list.isNotEmpty()) {
                view.alignmentController.markDataLoaded()
            }
            view.alignmentController.requestAlignment()
            view.locateCoordinator.handlePendingLocateMessage(list)
            view.locateCoordinator.scrollToPendingMessageIfReady()
            view.locateCoordinator.scrollToLatestMessageIfReady()
            // The reload finishes only if it succeeded, no other reload request began, and the
            // view model still holds the same list instance captured before submit.
            val shouldFinishLatestReload = view.scrollToLatestAfterReload &&
                view.latestReloadSucceeded &&
                requestId == view.latestReloadRequestId &&
                expectedList === view.viewModel.messageList.value
            if (shouldFinishLatestReload) {
                view.removeCallbacks(view.latestReloadTimeoutRunnable)
                view.scrollToLatestAfterReload = false
                view.isReloadingLatest = false
                view.latestReloadSucceeded = false
                view.retainHasMoreNewerUntilLatestReload = false
                view.recyclerView.scrollToPosition(0)
                view.recyclerView.post { view.updateFloatingEntryForScroll() }
            }
            view.readReceiptController.postSyncVisibleReadReceipts()
            if (!shouldFinishLatestReload) {
                view.updateFloatingEntryForScroll()
            }
        }
    }
}
