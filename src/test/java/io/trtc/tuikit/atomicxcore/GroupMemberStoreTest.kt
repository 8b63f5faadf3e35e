/*
 * Checks that a group owner can list, add, promote, mute, rename and remove members through
 * GroupMemberStore. a creates a work group naming only b, so a joins as owner. A second load after
 * the changes reads the new roles, mute time and name card back from the service.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberFilterRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberStore
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupMemberStoreTest {

    @Test
    fun ownerManagesMembers() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        val c = uniqueUser("c")
        loginAs(b)
        loginAs(c)
        loginAs(a)
        // createGroup waits for the new group ID and fails the test on any error. c is left out
        // here so it can be added later.
        val id = createGroup(GroupCreateParams(GroupType.WORK, "crew", memberList = listOf(b)))
        val members = GroupMemberStore.create(id)
        ok("loadMembers") { members.loadMembers(listOf(GroupMemberFilterRole.ALL), it) }
        ok("loadMoreMembers") { members.loadMoreMembers(it) }
        // The set holds a as well as b, though only b was named in memberList, because the creator
        // is a member too.
        assertEquals(setOf(a, b), members.state.memberList.value.map { it.userID }.toSet())
        assertEquals(GroupMemberRole.OWNER, members.state.memberList.value.single { it.userID == a }.role)

        ok("addMember") { members.addMember(listOf(c), it) }
        ok("setMemberRole") { members.setMemberRole(b, GroupMemberRole.ADMIN, it) }
        // Muting c is checked only as a muteUntil above 0 after the reload.
        ok("muteMember") { members.muteMember(c, 60, it) }
        ok("setSelfNameCard") { members.setSelfNameCard("boss", it) }
        ok("reload") { members.loadMembers(listOf(GroupMemberFilterRole.ALL), it) }
        val byID = members.state.memberList.value.associateBy { it.userID }
        assertEquals(GroupMemberRole.ADMIN, byID.getValue(b).role)
        assertTrue(byID.getValue(c).muteUntil > 0)
        assertEquals("boss", byID.getValue(a).nameCard)

        ok("deleteMember") { members.deleteMember(listOf(c), it) }
        // Checked without a reload, so deleteMember must remove c from the store's list before its
        // handler answers.
        assertEquals(setOf(a, b), members.state.memberList.value.map { it.userID }.toSet())
    }
}
