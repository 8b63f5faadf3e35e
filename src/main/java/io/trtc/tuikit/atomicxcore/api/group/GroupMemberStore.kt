/*
 * Declares member operations for the single group a store is created for, so no method takes a
 * group ID. Members load in pages: loadMembers starts with a role filter and loadMoreMembers
 * continues, while state tells whether more remain.
 */
package io.trtc.tuikit.atomicxcore.api.group

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.group.GroupMemberStoreImpl

/** Members of one group: paged loading and member management. */
abstract class GroupMemberStore {
    companion object {
        /** A new store for the group; each call has its own state. */
        @JvmStatic
        fun create(groupID: String): GroupMemberStore = GroupMemberStoreImpl(groupID)
    }

    abstract val state: GroupMemberState

    /**
     * The default filter is ALL, whose rank value 0 matches no real role code (200, 300 or 400).
     */
    abstract fun loadMembers(roleList: List<GroupMemberFilterRole> = listOf(GroupMemberFilterRole.ALL), completion: CompletionHandler? = null)

    abstract fun loadMoreMembers(completion: CompletionHandler? = null)

    abstract fun addMember(userIDList: List<String>, completion: CompletionHandler? = null)

    abstract fun deleteMember(userIDList: List<String>, completion: CompletionHandler? = null)

    /**
     * Requires a handler, the only path by which the looked-up members return.
     */
    abstract fun getMemberInfo(userIDList: List<String>, completion: GetMemberInfoCompletionHandler)

    abstract fun muteMember(userID: String, time: Long, completion: CompletionHandler? = null)

    abstract fun setMemberRole(userID: String, role: GroupMemberRole, completion: CompletionHandler? = null)

    abstract fun setSelfNameCard(nameCard: String, completion: CompletionHandler? = null)
}
