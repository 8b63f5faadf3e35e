/*
 * Checks the conversation list on a conversation made by one user sending a text to the other and
 * then logging in as the receiver. The first test covers the row's title, last message and unread
 * count, opening by tap, and deleting through the long-press menu and a confirmation. The second
 * toggles read state through the same menu and watches the unread badge.
 */
package io.trtc.tuikit.chat.uikit.components.conversationlist

import io.trtc.tuikit.chat.uikit.components.Lists
import io.trtc.tuikit.chat.uikit.components.conversationlist.config.ChatConversationActionConfig
import io.trtc.tuikit.chat.uikit.components.conversationlist.ui.ConversationListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationListViewTest {
    @Test
    fun showsLastMessageWithUnreadBadgeOpensOnTapAndDeletesOnlyAfterConfirm() {
        Lists.login("cl_bob")
        // cl_bob sends while logged in, so cl_alice then has one unread message from him.
        Lists.sendText("cl_alice", "see you at 8")
        Lists.login("cl_alice")
        val activity = Lists.activity()
        val opened = mutableListOf<String>()
        val list = ConversationListView(activity)
        // All five action settings and the second argument are null. Only the click callback is
        // given, and it records the conversation ID.
        list.setup(ChatConversationActionConfig(null, null, null, null, null), null) { opened += it.conversationID }
        Lists.show(activity, list)

        val texts = Lists.texts(list)
        assertTrue(texts.toString(), texts.containsAll(listOf("cl_bob", "see you at 8", "1")))
        Lists.row(list, "cl_bob").performClick()
        // A one-to-one conversation ID is c2c_ followed by the peer's user ID.
        assertEquals(listOf("c2c_cl_bob"), opened)

        Lists.row(list, "cl_bob").performLongClick()
        // Picking delete alone must leave the row in place. It goes only after Lists.confirm.
        Lists.pick("删除会话")
        Lists.layout(list)
        assertTrue(Lists.texts(list).contains("cl_bob"))
        Lists.confirm()
        Lists.layout(list)
        // With the only conversation gone, the empty-state text is shown.
        assertTrue(Lists.texts(list).toString(), Lists.texts(list).contains("暂无会话"))
    }

    @Test
    fun markReadAndMarkUnreadFollowTheConversationsState() {
        Lists.login("cm_bob")
        Lists.sendText("cm_alice", "ping")
        Lists.login("cm_alice")
        val activity = Lists.activity()
        val list = ConversationListView(activity)
        list.setup(ChatConversationActionConfig(null, null, null, null, null), null) {}
        Lists.show(activity, list)
        assertTrue(Lists.texts(list).contains("1"))

        Lists.row(list, "cm_bob").performLongClick()
        Lists.pick("标为已读")
        Lists.layout(list)
        // Marking read removes the badge 1. Marking unread brings it back although no new message
        // arrived.
        assertTrue(Lists.texts(list).toString(), "1" !in Lists.texts(list))

        Lists.row(list, "cm_bob").performLongClick()
        Lists.pick("标为未读")
        Lists.layout(list)
        assertTrue(Lists.texts(list).toString(), Lists.texts(list).contains("1"))
    }
}
