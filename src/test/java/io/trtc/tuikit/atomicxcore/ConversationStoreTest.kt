/*
 * Drives conversation lists and conversation folders with messages sent between fresh users, then
 * checks how ConversationListStore state follows each action. sendText builds a new
 * MessageInputStore for the conversation and waits through ok for the send to finish. Checks made
 * after an action mostly poll with idleUntil, which lets the list change on later looper turns
 * after the handler has answered. Checks made directly after ok need the change to be in place as
 * soon as the call completes.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.conversation.ConversationGroupStore
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationMarkType
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.impl.conversation.ConversationListFilter
import io.trtc.tuikit.atomicxcore.impl.conversation.ConversationListStoreImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * C2C conversation IDs here are "c2c_" followed by the peer's user ID. The null argument sends
 * with no SendMessageOption.
 */
fun sendText(conversationID: String, text: String) =
    ok("send $text") { MessageInputStore.create(conversationID).sendMessage(SendMessagePayload.TextSendMessagePayload(text), null, it) }

@RunWith(RobolectricTestRunner::class)
class ConversationStoreTest {

    /**
     * Returns null when the ID is not in the loaded list, which is what the final delete check
     * relies on.
     */
    private fun ConversationListStore.find(id: String): ConversationInfo? =
        state.conversationList.value.find { it.conversationID == id }

    @Test
    fun receivedMessagesMakeAnUnreadConversationThatTheListActsOn() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        // a sends to b, so after switching to b the conversation to look up is "c2c_" plus a's ID.
        sendText("c2c_$b", "one")
        sendText("c2c_$b", "two")

        loginAs(b)
        val store = ConversationListStore.create()
        ok("loadConversations") { store.loadConversations(it) }
        val id = "c2c_$a"
        assertEquals(2, store.find(id)!!.unreadCount)
        // Two unread messages in the one conversation give a total of 2. The total is a Long, so
        // it is compared with 2L.
        idleUntil("total unread") { store.state.totalUnreadCount.value == 2L }

        ok("pin") { store.pinConversation(id, true, it) }
        idleUntil("pinned") { store.find(id)!!.isPinned }
        ok("mute") { store.muteConversation(id, true, it) }
        idleUntil("muted") { store.find(id)!!.receiveOption == ReceiveMessageOption.NOT_NOTIFY }
        // After muting with NOT_NOTIFY, the total must fall from 2 to 0. Muted conversations are
        // expected to leave the total even while they still hold unread messages.
        idleUntil("muted unread leaves the total") { store.state.totalUnreadCount.value == 0L }

        // Passing false marks the conversation read, bringing unreadCount to 0. Passing true then
        // adds the unread mark and shows a count of 1.
        ok("markRead") { store.markConversationUnread(id, false, it) }
        idleUntil("read") { store.find(id)!!.unreadCount == 0 }
        ok("markUnread") { store.markConversationUnread(id, true, it) }
        idleUntil("marked unread") { ConversationMarkType.unread in store.find(id)!!.markList }
        assertEquals(1, store.find(id)!!.unreadCount)

        ok("clear history") { store.clearConversationMessages(id, it) }
        // Clearing history keeps the conversation but empties lastMessage. Deletion is checked
        // without waiting, so it must leave the list by the time its handler answers.
        idleUntil("history cleared") { store.find(id)!!.lastMessage == null }
        ok("delete") { store.deleteConversation(id, it) }
        assertNull(store.find(id))
    }

    @Test
    fun conversationsLoadPageByPage() {
        val a = uniqueUser("a")
        val peers = List(3) { uniqueUser("p$it") }
        peers.forEach { loginAs(it) }
        loginAs(a)
        peers.forEach { sendText("c2c_$it", "hello") }

        // With pageCount 2 and three peers, the first load returns 2 conversations with hasMore
        // true. The second load adds the remaining 1 and sets hasMore false.
        val store = ConversationListStoreImpl(pageCount = 2)
        ok("first page") { store.loadConversations(it) }
        assertEquals(2, store.state.conversationList.value.size)
        assertTrue(store.state.hasMoreConversations.value)
        ok("second page") { store.loadMoreConversations(it) }
        assertEquals(peers.map { "c2c_$it" }.toSet(), store.state.conversationList.value.map { it.conversationID }.toSet())
        assertFalse(store.state.hasMoreConversations.value)

        // A new conversation that a store's filter leaves out stays out of that store's list.
        val groupsOnly = ConversationListStoreImpl(ConversationListFilter(type = ConversationType.GROUP))
        // a has only C2C conversations, so this group-only store starts empty.
        ok("groups") { groupsOnly.loadConversations(it) }
        val newcomer = uniqueUser("n")
        loginAs(newcomer)
        loginAs(a)
        sendText("c2c_$newcomer", "hello")
        // Waiting on the unfiltered store means the new conversation's update has arrived before
        // the filtered store is checked.
        idleUntil("new conversation") { store.find("c2c_$newcomer") != null }
        assertTrue(groupsOnly.state.conversationList.value.isEmpty())
    }

    @Test
    fun conversationFoldersAreCreatedRenamedFilledAndDeleted() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        val c = uniqueUser("c")
        loginAs(b)
        loginAs(c)
        loginAs(a)
        sendText("c2c_$b", "hi")
        sendText("c2c_$c", "hi")
        val folders = ConversationGroupStore.create()
        // Folders are addressed by name. After the rename from "work" to "office", every later
        // call must use the new name.
        ok("createGroup") { folders.createGroup("work", listOf("c2c_$b"), it) }
        ok("addConversations") { folders.addConversationsToGroup("work", listOf("c2c_$c"), it) }
        ok("rename") { folders.renameGroup("work", "office", it) }
        ok("loadGroups") { folders.loadGroups(it) }
        assertEquals(listOf("office"), folders.state.groupList.value)

        val list = ConversationListStore.create()
        ok("load") { list.loadConversations(it) }
        // The conversation added to the folder after creation reports the folder under its new
        // name.
        assertEquals(listOf("office"), list.find("c2c_$c")!!.conversationGroupList)
        // Conversations are removed from the folder before the folder is deleted, and the reload
        // confirms that no folders remain.
        ok("remove") { folders.deleteConversationsFromGroup("office", listOf("c2c_$c"), it) }
        ok("deleteGroup") { folders.deleteGroup("office", it) }
        ok("loadGroups") { folders.loadGroups(it) }
        assertTrue(folders.state.groupList.value.isEmpty())
    }
}
