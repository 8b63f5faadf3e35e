/*
 * Checks canPerformAction against a few cells of a table keyed by group type, the caller's role
 * and a permission. In a work group, plain members may rename and invite, while removing members
 * and join approval are withheld from the roles tried. Public groups leave management to owner and
 * admins. Live-room and community members are refused member profiles. The last test checks that
 * filterRemovableMembers keeps only the roles the operator ranks above, in input order.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting

import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.ADMIN
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.MEMBER
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole.OWNER
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupMemberActionPolicy
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermissionManager.canPerformAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GroupPermissionManagerTest {
    @Test
    fun workGroupMembersEditAndInviteButOnlyTheOwnerRemovesAndNobodyManagesJoining() {
        // WORK: a MEMBER may rename the group and invite, an ADMIN may not remove members, not
        // even the OWNER sets join approval, and the OWNER can still quit.
        assertTrue(canPerformAction(GroupType.WORK, MEMBER, GroupPermission.SET_GROUP_NAME))
        assertTrue(canPerformAction(GroupType.WORK, MEMBER, GroupPermission.ADD_GROUP_MEMBER))
        assertFalse(canPerformAction(GroupType.WORK, ADMIN, GroupPermission.REMOVE_GROUP_MEMBER))
        assertFalse(canPerformAction(GroupType.WORK, OWNER, GroupPermission.SET_JOIN_GROUP_APPROVAL_TYPE))
        assertTrue(canPerformAction(GroupType.WORK, OWNER, GroupPermission.QUIT_GROUP))
    }

    @Test
    fun publicGroupsLeaveManagementToOwnerAndAdminsAndTheOwnerCannotQuit() {
        // PUBLIC: a MEMBER cannot set the notification, an ADMIN can mute all but cannot change
        // roles, and the OWNER can dismiss but not quit.
        assertFalse(canPerformAction(GroupType.PUBLIC, MEMBER, GroupPermission.SET_GROUP_NOTIFICATION))
        assertTrue(canPerformAction(GroupType.PUBLIC, ADMIN, GroupPermission.MUTE_ALL_MEMBERS))
        assertFalse(canPerformAction(GroupType.PUBLIC, ADMIN, GroupPermission.SET_GROUP_MEMBER_ROLE))
        assertFalse(canPerformAction(GroupType.PUBLIC, OWNER, GroupPermission.QUIT_GROUP))
        assertTrue(canPerformAction(GroupType.PUBLIC, OWNER, GroupPermission.DISMISS_GROUP))
    }

    @Test
    fun liveRoomAndCommunityMembersSeeNoMemberProfiles() {
        // A member of an AVCHATROOM gets no list, and a member of a COMMUNITY gets no info but
        // still gets the list. An AVCHATROOM admin reads member info, and not even its owner may
        // add members.
        assertFalse(canPerformAction(GroupType.AVCHATROOM, MEMBER, GroupPermission.GET_GROUP_MEMBER_LIST))
        assertFalse(canPerformAction(GroupType.COMMUNITY, MEMBER, GroupPermission.GET_GROUP_MEMBER_INFO))
        assertTrue(canPerformAction(GroupType.COMMUNITY, MEMBER, GroupPermission.GET_GROUP_MEMBER_LIST))
        assertTrue(canPerformAction(GroupType.AVCHATROOM, ADMIN, GroupPermission.GET_GROUP_MEMBER_INFO))
        assertFalse(canPerformAction(GroupType.AVCHATROOM, OWNER, GroupPermission.ADD_GROUP_MEMBER))
    }

    @Test
    fun ownerRemovesAdminsAndMembersAdminRemovesMembersMemberNobody() {
        // null stands for a member with no role. The identity selector makes each role its own
        // element.
        val roles = listOf(OWNER, ADMIN, MEMBER, null)
        // OWNER keeps [ADMIN, MEMBER, null], ADMIN keeps [MEMBER, null], and MEMBER keeps nothing.
        // The input order is preserved each time.
        assertEquals(listOf(ADMIN, MEMBER, null), GroupMemberActionPolicy.filterRemovableMembers(OWNER, roles) { it })
        assertEquals(listOf(MEMBER, null), GroupMemberActionPolicy.filterRemovableMembers(ADMIN, roles) { it })
        assertEquals(emptyList<Any?>(), GroupMemberActionPolicy.filterRemovableMembers(MEMBER, roles) { it })
    }
}
