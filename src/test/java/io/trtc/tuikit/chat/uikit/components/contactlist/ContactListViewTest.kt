/*
 * Exercises the contact list view with a pending friend application, a custom shortcut item and
 * the blacklist. It checks the rows and badge counts shown and the callbacks and store changes
 * that taps lead to. Users log in in turn through Lists.login, and the one logged in last owns the
 * list that is shown.
 */
package io.trtc.tuikit.chat.uikit.components.contactlist

import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.chat.uikit.components.Lists
import io.trtc.tuikit.chat.uikit.components.contactlist.config.ChatContactListConfig
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItem
import io.trtc.tuikit.chat.uikit.components.contactlist.ui.ContactListView
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactListViewTest {
    @Test
    fun acceptsANewFriendFromTheBadgedApplicationsAndOpensThemOnTap() {
        Lists.login("ct_bob")
        // ct_bob applies with a message and ct_alice never adds him, so she has one pending
        // application, expected as the badge 1.
        ContactStore.shared.addFriend("ct_alice", null, "hi from bob", null)
        Lists.idle()
        Lists.login("ct_alice")
        val activity = Lists.activity()
        val opened = mutableListOf<String>()
        var broadcasts = 0
        val list = ContactListView(activity)
        list.setBrandedShortcuts(true)
        // The five flags are passed by position. customizeItems appends one item whose flow value
        // 2 is expected as its badge and whose action counts taps.
        val config = ChatContactListConfig(true, true, true, true, false).customizeItems { items ->
            items.add(ContactCustomItem("contactList.broadcast", "群发助手", 0, 0, MutableStateFlow(2)) { broadcasts++ })
        }
        list.setup(config, { opened += it.userID }, { opened += "group " + it.userID })
        Lists.show(activity, list)

        val texts = Lists.texts(list)
        // Texts from the whole tree, badges included, are checked as a set, so their order is not
        // asserted.
        assertTrue(texts.toString(), texts.containsAll(listOf("新的朋友", "1", "群聊", "黑名单", "群发助手", "2")))
        Lists.row(list, "群发助手").performClick()
        assertEquals(1, broadcasts)

        Lists.row(list, "新的朋友").performClick()
        Lists.idle()
        // Accepting is done with the button labelled 同意 in the dialog opened by the applications
        // row. After it, the badge 1 is expected to be gone and ct_bob listed as a friend.
        Lists.row(Lists.dialog().window!!.decorView, "同意").performClick()
        Lists.idle()
        Lists.dialog().dismiss()
        // Lists.layout runs before the texts are read, so the rows changed by accepting are in the
        // tree.
        Lists.layout(list)
        assertTrue(Lists.texts(list).toString(), "1" !in Lists.texts(list))
        Lists.row(list, "ct_bob").performClick()
        // Only the friend callback fires, recording the bare user ID. The group callback would
        // have prefixed it.
        assertEquals(listOf("ct_bob"), opened)
    }

    @Test
    fun unblockingSomeoneNoLongerAFriendOffersToAddThemAgain() {
        Lists.login("cb_bob")
        ContactStore.shared.addFriend("cb_alice", null, null, null)
        Lists.idle()
        // cb_alice is friends with cb_bob and then blocks him. The prompt checked after unblocking
        // expects them to be friends no longer.
        Lists.login("cb_alice")
        ContactStore.shared.addFriend("cb_bob", null, null, null)
        ContactStore.shared.addToBlacklist("cb_bob", null)
        Lists.idle()
        val activity = Lists.activity()
        val list = ContactListView(activity)
        list.setup(ChatContactListConfig(true, true, true, true, false), {}, {})
        Lists.show(activity, list)

        Lists.row(list, "黑名单").performClick()
        Lists.idle()
        Lists.pick("cb_bob")
        Lists.confirm()
        Lists.idle()

        // The store's blacklist must be empty after confirming, before the follow-up dialog is
        // checked.
        assertEquals(emptyList<Any>(), ContactStore.shared.state.blackList.value)
        // The prompt is matched as one whole string, so any change to its wording fails this
        // check.
        assertTrue(Lists.texts(Lists.dialog().window!!.decorView).contains("已移出黑名单，对方已不是你的好友，是否重新添加？"))
    }
}
