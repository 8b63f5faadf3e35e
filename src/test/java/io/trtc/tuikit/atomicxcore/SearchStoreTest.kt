/*
 * Checks SearchStore against real accounts: two users become friends and share a group, then
 * keyword searches must find them, and message search must page through results. A single
 * SearchStore keeps each result list in its state, and searchMore extends the last search of the
 * given type. The last test checks that paging is refused for a non-message type.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.search.SearchOption
import io.trtc.tuikit.atomicxcore.api.search.SearchStore
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchStoreTest {

    @Test
    fun friendsGroupsAndMembersAreFound() {
        // The nanosecond tag makes the user IDs, group name and group ID unique per run, so a
        // search for the tag matches only what this test created.
        val tag = "zq${System.nanoTime()}"
        val a = "a$tag"
        val b = "b$tag"
        loginAs(b)
        loginAs(a)
        // a sends the request while signed in; b must then accept it for the friendship to exist.
        ok("addFriend") { ContactStore.shared.addFriend(b, null, null, it) }
        val groupID = createGroup(GroupCreateParams(GroupType.PUBLIC, "club $tag", groupID = "g$tag", memberList = listOf(b)))
        loginAs(b)
        ok("loadFriendApplications") { ContactStore.shared.loadFriendApplications(it) }
        // single fails the test unless exactly one application is pending, which also proves no
        // stray requests reached b.
        ok("accept") { ContactStore.shared.acceptFriendApplication(ContactStore.shared.state.friendApplicationList.value.single(), it) }

        val search = SearchStore.create()
        ok("search") {
            search.search(listOf(tag), SearchOption(listOf(SearchType.FRIEND, SearchType.GROUP, SearchType.GROUP_MEMBER)), it)
        }
        // Signed in as b, the friend search returns the friend only, so b itself is absent.
        assertEquals(listOf(a), search.state.friendList.value.map { it.userID })
        assertEquals(listOf(groupID), search.state.groupList.value.map { it.groupID })
        // Members are grouped by group ID; orEmpty turns a missing group into an empty set so the
        // assertion fails with a clear mismatch.
        assertEquals(setOf(a, b), search.state.groupMemberList.value[groupID].orEmpty().map { it.userID }.toSet())
    }

    @Test
    fun messagesAreFoundPageByPage() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        val word = "kiwi${System.nanoTime()}"
        loginAs(b)
        loginAs(a)
        (1..3).forEach { sendText("c2c_$b", "$word $it") }

        val search = SearchStore.create()
        // A page size of 2 against three matching messages forces a second page; the filter keeps
        // other conversations out of the count.
        val option = SearchOption(listOf(SearchType.MESSAGE), pageSize = 2, messageFilter = SearchOption.MessageFilter(conversationID = "c2c_$b"))
        ok("search") { search.search(listOf(word), option, it) }
        // The total reports all three matches even though only one page has loaded.
        assertEquals(3, search.state.messageResultTotalCount.value)
        assertEquals(2, search.state.messageResults.value.single().messageList.size)
        assertTrue(search.state.hasMoreMessageResults.value)
        ok("searchMore") { search.searchMore(SearchType.MESSAGE, it) }
        // searchMore appends the third message to the same conversation result, and with nothing
        // left hasMore drops to false.
        assertEquals(3, search.state.messageResults.value.single().messageList.size)
        assertFalse(search.state.hasMoreMessageResults.value)
    }

    @Test
    fun onlyMessageSearchPages() {
        // searchMore for FRIEND on a store that never searched is expected to fail; call returns
        // the failure as text and the assertion shows it when the prefix differs.
        val result = call("searchMore friends") { SearchStore.create().searchMore(SearchType.FRIEND, it) }
        assertTrue(result, result.startsWith("6017"))
    }
}
