/*
 * Holds two views of read receipts. The indicator turns a message's receipt info into one short
 * label. The dialog creates a message-scoped action store, asks it for the read and unread
 * members, and on each completion redraws both member lists from the store's state. Tapping a
 * member reports that user ID and closes the dialog.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.readreceipts

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.R

/** Read state of an own message: "Read" / "Unread" in one-to-one chats, "N read" in groups. */
class MessageReadReceiptIndicatorView(context: Context) : TextView(context) {
    init {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
    }

    fun bind(message: MessageInfo, isGroup: Boolean) {
        val receipt = message.readReceiptInfo
        text = when {
            isGroup -> {
                // Missing receipt info counts as zero read and zero unread.
                val read = receipt?.readCount ?: 0
                val unread = receipt?.unreadCount ?: 0
                // For example, read 3 and unread 0 shows the "read all" string. Read 3 and unread
                // 2 shows the count string with 3. Read 0 and unread 0 shows the count string with
                // 0.
                if (unread == 0 && read > 0) {
                    context.getString(R.string.message_list_read_all)
                } else {
                    context.getString(R.string.message_list_read_count, read)
                }
            }
            // In one-to-one chats only an explicit true marks the message as read; null receipt
            // info falls through to unread.
            receipt?.isPeerRead == true -> context.getString(R.string.message_list_read)
            else -> context.getString(R.string.message_list_unread)
        }
    }
}

/** The members of a group who have read, and who have not read, a message. */
class MessageReadReceiptDialog(
    context: Context,
    private val message: MessageInfo,
    private val onUserClick: (String) -> Unit,
) : Dialog(context) {
    private val store = MessageActionStore.create(message)
    private val readList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val unreadList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.message_list_read_members) })
            addView(readList)
            addView(TextView(context).apply { setText(R.string.message_list_unread_members) })
            addView(unreadList)
        }
        setContentView(ScrollView(context).apply { addView(root) })
        // Each load gets its own handler from refresh(), and every success redraws both lists from
        // the current store state. So whichever load finishes first also draws the other list as
        // the store holds it at that moment. Each call requests at most PAGE_SIZE members.
        store.loadReadMembers(PAGE_SIZE, refresh())
        store.loadUnreadMembers(PAGE_SIZE, refresh())
    }

    private fun refresh() = object : CompletionHandler {
        override fun onSuccess() {
            fill(readList, store.state.readMemberList.value.map { it.userID })
            fill(unreadList, store.state.unreadMemberList.value.map { it.userID })
        }

        override fun onFailure(code: Int, desc: String) {
            AtomicToast.show(context, desc, AtomicToast.Style.ERROR)
        }
    }

    private fun fill(list: LinearLayout, userIDs: List<String>) {
        // Clearing first keeps a second refresh from duplicating rows.
        list.removeAllViews()
        userIDs.forEach { userID ->
            list.addView(TextView(context).apply {
                text = userID
                setOnClickListener {
                    onUserClick(userID)
                    dismiss()
                }
            })
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
