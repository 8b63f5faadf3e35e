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

    abstract fun loadMembers(roleList: List<GroupMemberFilterRole> = listOf(GroupMemberFilterRole.ALL), completion: CompletionHandler?)

    abstract fun loadMoreMembers(completion: CompletionHandler?)

    abstract fun addMember(userIDList: List<String>, completion: CompletionHandler?)

    abstract fun deleteMember(userIDList: List<String>, completion: CompletionHandler?)

    abstract fun getMemberInfo(userIDList: List<String>, completion: GetMemberInfoCompletionHandler)

    abstract fun muteMember(userID: String, time: Long, completion: CompletionHandler?)

    abstract fun setMemberRole(userID: String, role: GroupMemberRole, completion: CompletionHandler?)

    abstract fun setSelfNameCard(nameCard: String, completion: CompletionHandler?)
}
