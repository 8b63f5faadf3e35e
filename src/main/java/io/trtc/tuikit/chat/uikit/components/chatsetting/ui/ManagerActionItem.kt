/*
 * Returns a factory that builds a new navigation row with the given title on every call and runs
 * action on click; the item context is ignored.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.view.View

import io.trtc.tuikit.chat.uikit.components.chatsetting.model.GroupChatSettingItemContext

internal fun GroupChatSettingView.managerActionItem(
    title: String,
    action: () -> Unit
): (GroupChatSettingItemContext) -> View {
    return { _ ->
        val item = SettingRowNavigate(context)
        item.setTitle(title)
        item.setOnClickListener { action() }
        item
    }
}
