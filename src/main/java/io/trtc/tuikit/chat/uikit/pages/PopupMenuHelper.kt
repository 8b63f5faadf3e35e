/*
 * Shows an Android PopupMenu for a list of PopupMenuItems, using each item's list index as its
 * menu ID so that a click maps back to the item and runs its action.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.content.Context
import android.view.View
import android.widget.PopupMenu

data class PopupMenuItem(val title: String, val onClick: () -> Unit)

/** Drop-down list of [PopupMenuItem]s under an anchor view. */
class PopupMenuHelper(private val context: Context) {
    fun show(anchor: View, items: List<PopupMenuItem>) {
        val menu = PopupMenu(context, anchor)
        // The index serves as both ID and order, so the menu keeps list order.
        items.forEachIndexed { index, item -> menu.menu.add(0, index, index, item.title) }
        menu.setOnMenuItemClickListener { menuItem ->
            items.getOrNull(menuItem.itemId)?.onClick?.invoke()
            true
        }
        menu.show()
    }
}
