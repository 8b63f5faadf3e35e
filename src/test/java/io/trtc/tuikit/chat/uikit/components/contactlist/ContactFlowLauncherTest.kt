/*
 * Walks the two contact-picker flows that ContactFlowLauncher opens and checks the conversation ID
 * each hands back to its caller. Friendship comes from each of two users adding the other before
 * the picker is shown. Picking and confirming go through Lists.pick and Lists.confirm.
 */
package io.trtc.tuikit.chat.uikit.components.contactlist

import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.chat.uikit.components.Lists
import io.trtc.tuikit.chat.uikit.components.contactlist.ui.ContactFlowLauncher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactFlowLauncherTest {
    @Test
    fun createsAGroupWithThePickedFriendsUnderTheirNames() {
        // Each user adds the other with an idle in between, so cf_bob is among cf_alice's friends
        // when she opens the picker.
        Lists.login("cf_bob")
        ContactStore.shared.addFriend("cf_alice", null, null, null)
        Lists.idle()
        Lists.login("cf_alice")
        ContactStore.shared.addFriend("cf_bob", null, null, null)
        Lists.idle()
        val activity = Lists.activity()
        val opened = mutableListOf<String>()

        ContactFlowLauncher.showCreateGroupChatPage(activity, ContactStore.shared, GroupStore.shared) { opened += it }
        Lists.idle()
        Lists.pick("cf_bob")
        // The group flow takes two confirmations after picking, where the single-chat flow below
        // takes one. One conversation is opened at the end.
        Lists.confirm()
        Lists.confirm()

        assertEquals(opened.toString(), 1, opened.size)
        assertTrue(opened[0], opened[0].startsWith("group_"))
        // The joined groups are reloaded so the new group is in the store's state before the
        // lookup.
        GroupStore.shared.loadJoinedGroups(null)
        Lists.idle()
        // The opened ID is matched by putting the group_ prefix before each joined group's ID.
        val group = GroupStore.shared.state.joinedGroupList.value.single { "group_" + it.groupID == opened[0] }
        // No name was given, so the group is expected to be named after the one picked member,
        // cf_bob.
        assertEquals("cf_bob", group.groupName)
    }

    @Test
    fun startsAOneToOneChatWithTheOneFriendPicked() {
        Lists.login("cs_bob")
        ContactStore.shared.addFriend("cs_alice", null, null, null)
        Lists.idle()
        Lists.login("cs_alice")
        ContactStore.shared.addFriend("cs_bob", null, null, null)
        Lists.idle()
        val opened = mutableListOf<String>()

        ContactFlowLauncher.showStartSingleChatPage(Lists.activity(), ContactStore.shared, GroupStore.shared) { opened += it }
        Lists.idle()
        Lists.pick("cs_bob")
        Lists.confirm()

        // A one-to-one chat opens as c2c_ followed by the friend's user ID.
        assertEquals(listOf("c2c_cs_bob"), opened)
    }
}
