/*
 * Shows the reaction detail dialog for a message, checking group member access first in group
 * conversations; non-group conversations skip the check and show the dialog directly.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.allowsMemberAction
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.fetchGroupMemberAccess
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions.ReactionDetailDialog

internal suspend fun MessageListView.showReactionDetail(info: MessageInfo?) {
    val item = info ?: return
    val conversationID = currentConversationID
    val groupID = conversationID?.let(ConversationIDUtil::groupIdOrNull)
    val groupInfo = groupID?.let { fetchGroupMemberAccess(it) }
    if (groupID != null) {
        val canGetGroupMemberInfo = groupInfo?.allowsMemberAction(GroupPermission.GET_GROUP_MEMBER_INFO) ?: false
        // The fetch suspends, so the conversation may have switched or the view detached
        // meanwhile; a null access result also counts as denied and clears the pending request.
        if (!canGetGroupMemberInfo || conversationID != currentConversationID || !isAttachedToWindow) {
            viewModel.clearReactionDetail()
            return
        }
    }

    // The dialog is handed a callback that refreshes every message row.
    ReactionDetailDialog(context, item, NotifyAdapterChanged(this)).apply {
        setOnDismissListener { viewModel.clearReactionDetail() }
        show()
    }
}
