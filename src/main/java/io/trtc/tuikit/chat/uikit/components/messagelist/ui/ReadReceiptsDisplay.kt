/*
 * Shows the read receipt dialog for a message only when member access allows reading group member
 * info. Unlike reaction details, a non-group conversation yields no access and so never shows the
 * dialog.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.allowsMemberAction
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.fetchGroupMemberAccess
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.readreceipts.MessageReadReceiptDialog

internal suspend fun MessageListView.showReadReceipts(info: MessageInfo?) {
    val item = info ?: return
    val conversationID = currentConversationID
    val groupID = conversationID?.let(ConversationIDUtil::groupIdOrNull)
    val groupInfo = groupID?.let { fetchGroupMemberAccess(it) }
    val canGetGroupMemberInfo = groupInfo?.allowsMemberAction(GroupPermission.GET_GROUP_MEMBER_INFO) ?: false
    // Rechecked after the suspending fetch: a switched conversation or detached view also clears
    // the pending dialog state.
    if (!canGetGroupMemberInfo || conversationID != currentConversationID || !isAttachedToWindow) {
        viewModel.clearReadReceiptDialog()
        return
    }

    // The view's onUserClick is passed through to the dialog.
    MessageReadReceiptDialog(context, item, onUserClick).apply {
        setOnDismissListener { viewModel.clearReadReceiptDialog() }
        show()
    }
}
