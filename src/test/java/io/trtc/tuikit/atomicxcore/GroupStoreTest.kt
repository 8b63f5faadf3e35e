/*
 * Covers a group's life through GroupStore.shared: creation, profile and option changes, muting,
 * handing over ownership, join requests that are accepted or refused, quitting and dismissal.
 * createGroup and groupInfo turn the callback calls into plain return values by turning the main
 * looper until an answer arrives, and other test files reuse them. groupInfo fetches afresh on
 * each call, so its assertions read what the service holds rather than cached store state. The
 * logged-in user is switched between owner and applicant to play both sides.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.group.CreateGroupCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GetGroupInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A failure is stored as text starting with "failed", so the one variable ends the wait either
 * way. The assertion then uses that text as its message to show the code and description.
 */
fun createGroup(params: GroupCreateParams): String {
    var id: String? = null
    GroupStore.shared.createGroup(params, object : CreateGroupCompletionHandler {
        override fun onSuccess(groupID: String) { id = groupID }
        override fun onFailure(code: Int, desc: String) { id = "failed $code $desc" }
    })
    idleUntil("createGroup") { id != null }
    assertFalse(id!!, id!!.startsWith("failed"))
    return id!!
}

/**
 * A failure throws from the callback instead of being stored, so the test stops at the first
 * error.
 */
fun groupInfo(groupID: String): GroupInfo {
    var info: GroupInfo? = null
    GroupStore.shared.getGroupInfo(groupID, object : GetGroupInfoCompletionHandler {
        override fun onSuccess(groupInfo: GroupInfo) { info = groupInfo }
        override fun onFailure(code: Int, desc: String) { throw AssertionError("$code $desc") }
    })
    idleUntil("getGroupInfo") { info != null }
    return info!!
}

@RunWith(RobolectricTestRunner::class)
class GroupStoreTest {
    private val store get() = GroupStore.shared

    @Test
    fun ownerEditsTheGroupAndHandsItOver() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        val id = createGroup(GroupCreateParams(GroupType.WORK, "team", memberList = listOf(b)))
        ok("loadJoinedGroups") { store.loadJoinedGroups(it) }
        assertTrue(store.state.joinedGroupList.value.any { it.groupID == id })
        assertEquals(GroupMemberRole.OWNER, groupInfo(id).selfRole)

        // The GroupInfo names only the ID and the two fields being changed.
        ok("updateProfile") { store.updateProfile(GroupInfo(id, groupName = "renamed", notification = "read me"), it) }
        ok("setJoinOption") { store.setJoinOption(id, GroupJoinOption.FORBID, it) }
        ok("setInviteOption") { store.setInviteOption(id, GroupInviteOption.FORBID, it) }
        ok("muteAll") { store.muteAllMembers(id, true, it) }
        val info = groupInfo(id)
        assertEquals("renamed", info.groupName)
        assertEquals("read me", info.notification)
        assertEquals(GroupJoinOption.FORBID, info.joinOption)
        assertEquals(GroupInviteOption.FORBID, info.inviteOption)
        assertTrue(info.isAllMuted)

        // a stays logged in, so after the handover groupInfo shows b as owner and a's own role
        // falling to MEMBER.
        ok("changeOwner") { store.changeOwner(id, b, it) }
        assertEquals(b, groupInfo(id).groupOwner)
        assertEquals(GroupMemberRole.MEMBER, groupInfo(id).selfRole)
    }

    @Test
    fun joinRequestIsApprovedByTheOwnerThenTheMemberQuits() {
        val owner = uniqueUser("owner")
        val c = uniqueUser("c")
        loginAs(c)
        loginAs(owner)
        val id = createGroup(GroupCreateParams(GroupType.PUBLIC, "open"))
        // A PUBLIC group set to AUTH makes joining need the owner's approval, which is why
        // joinGroup succeeds without the group appearing yet.
        ok("setJoinOption") { store.setJoinOption(id, GroupJoinOption.AUTH, it) }

        loginAs(c)
        ok("joinGroup") { store.joinGroup(id, "let me in", it) }
        ok("loadJoinedGroups") { store.loadJoinedGroups(it) }
        assertFalse(store.state.joinedGroupList.value.any { it.groupID == id })

        loginAs(owner)
        ok("loadApplications") { store.loadApplications(it) }
        // Picks this group's application from the owner's list and fails unless there is exactly
        // one.
        val application = store.state.applicationList.value.single { it.groupID == id }
        assertEquals(c, application.fromUser)
        assertEquals("let me in", application.requestMsg)
        ok("accept") { store.acceptApplication(application, it) }

        loginAs(c)
        ok("loadJoinedGroups") { store.loadJoinedGroups(it) }
        assertTrue(store.state.joinedGroupList.value.any { it.groupID == id })
        ok("quitGroup") { store.quitGroup(id, it) }
        // Checked without a reload, so quitGroup must drop the group from joinedGroupList itself.
        assertFalse(store.state.joinedGroupList.value.any { it.groupID == id })
    }

    @Test
    fun refusedJoinRequestAndDismissedGroup() {
        val owner = uniqueUser("owner")
        val c = uniqueUser("c")
        loginAs(c)
        loginAs(owner)
        val id = createGroup(GroupCreateParams(GroupType.PUBLIC, "closed"))
        ok("setJoinOption") { store.setJoinOption(id, GroupJoinOption.AUTH, it) }
        loginAs(c)
        ok("joinGroup") { store.joinGroup(id, null, it) }
        loginAs(owner)
        ok("loadApplications") { store.loadApplications(it) }
        ok("refuse") { store.refuseApplication(store.state.applicationList.value.single { it.groupID == id }, it) }
        // After the refusal only the owner is counted, giving a memberCount of 1.
        assertEquals(1, groupInfo(id).memberCount)

        // The group is loaded into joinedGroupList first, so the wait below shows dismissal
        // removing it.
        ok("loadJoinedGroups") { store.loadJoinedGroups(it) }
        ok("dismissGroup") { store.dismissGroup(id, it) }
        idleUntil("dismissed group leaves the list") { store.state.joinedGroupList.value.none { it.groupID == id } }
    }
}
