/*
 * Exercises ContactStore.shared by switching the logged-in user between two fresh IDs: one side
 * sends a friend application or changes the blacklist, and the other side loads and acts on it.
 * Each store call goes through ok, which turns the main looper until the completion handler
 * answers and fails on any non-empty result. State is read straight after each load or action. The
 * assertions therefore need friendApplicationList, friendList and blackList to be updated by the
 * time the handler reports success.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactOnlineStatus
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationType
import io.trtc.tuikit.atomicxcore.api.contact.GetContactInfoCompletionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactStoreTest {
    /**
     * A getter rather than a stored value, so each use reads ContactStore.shared at that moment.
     */
    private val store get() = ContactStore.shared

    @Test
    fun applicationAcceptedByTheOtherSideMakesFriendsThenRemarkAndDelete() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        // b logs in first and a last, so a is the user who sends the application. loginAs logs out
        // whoever is logged in before each switch.
        loginAs(b)
        loginAs(a)
        ok("addFriend") { store.addFriend(b, null, "hi", it) }

        loginAs(b)
        ok("loadFriendApplications") { store.loadFriendApplications(it) }
        // single() fails unless exactly one application is pending, which the two fresh user IDs
        // make the expected count.
        val application = store.state.friendApplicationList.value.single()
        assertEquals(a, application.userID)
        assertEquals(FriendApplicationType.COME_IN, application.type)
        assertEquals("hi", application.addWording)
        ok("accept") { store.acceptFriendApplication(application, it) }

        ok("loadFriends") { store.loadFriends(it) }
        assertEquals(listOf(a), store.state.friendList.value.map { it.userID })
        ok("remark") { store.setFriendRemark(a, "Al", it) }
        // Read right after the remark call returns without a reload, so the store must have
        // updated its friendList entry before reporting success.
        assertEquals("Al", store.state.friendList.value.single().friendRemark)
        // The change that the IM service reports leaves the friend off the blacklist.
        assertFalse(store.state.friendList.value.single().inBlacklist)

        // friendList is checked without calling loadFriends again, so the store itself must drop
        // the deleted entry.
        ok("deleteFriend") { store.deleteFriend(a, it) }
        assertTrue(store.state.friendList.value.isEmpty())
    }

    @Test
    fun refusedApplicationLeavesNoFriend() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        ok("addFriend") { store.addFriend(b, null, null, it) }
        loginAs(b)
        ok("loadFriendApplications") { store.loadFriendApplications(it) }
        // The application passed back is the object read from the store's state, not a rebuilt
        // one.
        ok("refuse") { store.refuseFriendApplication(store.state.friendApplicationList.value.single(), it) }
        ok("loadFriends") { store.loadFriends(it) }
        assertTrue(store.state.friendList.value.isEmpty())
        // A refused application leaves friendApplicationList, as well as producing no friend.
        assertTrue(store.state.friendApplicationList.value.isEmpty())
    }

    /**
     * Uses the same wait on the main looper as call. A failure throws from the callback instead of
     * being returned, so the test stops at the first error.
     */
    private fun contactInfo(userIDs: List<String>): List<ContactInfo> {
        var infos: List<ContactInfo>? = null
        store.getContactInfo(userIDs, object : GetContactInfoCompletionHandler {
            override fun onSuccess(contactInfoList: List<ContactInfo>) { infos = contactInfoList }
            override fun onFailure(code: Int, desc: String) { throw AssertionError("$code $desc") }
        })
        idleUntil("contact info") { infos != null }
        return infos!!
    }

    @Test
    fun contactInfoTellsOnlineStatusAndLeavesAFriendOffTheBlacklist() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        ok("addFriend") { store.addFriend(b, null, null, it) }
        loginAs(b)
        ok("loadFriendApplications") { store.loadFriendApplications(it) }
        ok("accept") { store.acceptFriendApplication(store.state.friendApplicationList.value.single(), it) }
        ok("loadFriends") { store.loadFriends(it) }

        // associateBy keys the result by userID. getValue throws if either requested ID is missing
        // from the answer.
        val byID = contactInfo(listOf(a, b)).associateBy { it.userID }
        // At this point b is logged in and a was logged out by loginAs(b), which gives OFFLINE for
        // a and ONLINE for b.
        assertEquals(ContactOnlineStatus.OFFLINE, byID.getValue(a).onlineStatus)
        assertEquals(ContactOnlineStatus.ONLINE, byID.getValue(b).onlineStatus)
        assertTrue(byID.getValue(a).isFriend)
        assertFalse(store.state.friendList.value.single { it.userID == a }.inBlacklist)
    }

    @Test
    fun blacklistAddListContactInfoAndRemove() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        // a blacklists b without any friendship, so the contact info below must show inBlacklist
        // true and isFriend false.
        ok("addToBlacklist") { store.addToBlacklist(b, it) }
        ok("loadBlackList") { store.loadBlackList(it) }
        assertEquals(listOf(b), store.state.blackList.value.map { it.userID })

        val info = contactInfo(listOf(b)).single()
        assertTrue(info.inBlacklist)
        assertFalse(info.isFriend)

        ok("removeFromBlacklist") { store.removeFromBlacklist(b, it) }
        // The list is reloaded after removal, so the empty check covers what the service returns,
        // not only local state.
        ok("loadBlackList") { store.loadBlackList(it) }
        assertTrue(store.state.blackList.value.isEmpty())
    }
}
