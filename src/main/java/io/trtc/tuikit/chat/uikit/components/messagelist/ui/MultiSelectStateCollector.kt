/*
 * On entering or leaving multi-select, informs the view, shows or hides the selection controller,
 * rebinds every row with notifyDataSetChanged, then requests alignment.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

internal class MultiSelectStateCollector(
    private val view: MessageListView,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(selecting: Boolean) {
        view.onMultiSelectStateChanged(selecting)
        if (selecting) {
            view.selectionController.show()
        } else {
            view.selectionController.hide()
        }
        view.adapter.notifyDataSetChanged()
        view.alignmentController.requestAlignment()
    }
}
