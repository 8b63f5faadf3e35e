/*
 * Declares the operations on the signed-in user's groups, served by one lazily built shared
 * instance. Lasting data such as joined groups and applications sits in state as StateFlows, while
 * one-off happenings such as being kicked arrive on groupEventFlow, a SharedFlow. Operations
 * report through CompletionHandlers, except createGroup and getGroupInfo, which need their own
 * handler types because they return data.
 */
package io.trtc.tuikit.atomicxcore.api.group

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.impl.group.GroupStoreImpl
import kotlinx.coroutines.flow.SharedFlow

/**
 * Groups of the signed-in user: joined groups, join applications, and the operations on a group.
 */
abstract class GroupStore {
    companion object {
        /** The one store of the process; Java reads it as GroupStore.getShared(). */
        @JvmStatic
        val shared: GroupStore by lazy { GroupStoreImpl() }
    }

    /**
     * Read-only flows; each holds its latest value for new collectors.
     */
    abstract val state: GroupState

    abstract val groupEventFlow: SharedFlow<GroupEvent>

    abstract fun createGroup(params: GroupCreateParams, completion: CreateGroupCompletionHandler)

    abstract fun getGroupInfo(groupID: String, completion: GetGroupInfoCompletionHandler)

    abstract fun joinGroup(groupID: String, message: String?, completion: CompletionHandler? = null)

    abstract fun quitGroup(groupID: String, completion: CompletionHandler? = null)

    abstract fun dismissGroup(groupID: String, completion: CompletionHandler? = null)

    /**
     * Several methods name their callback handler rather than completion, and Kotlin callers using
     * named arguments must match that name.
     */
    abstract fun changeOwner(groupID: String, newOwnerID: String, handler: CompletionHandler? = null)

    abstract fun loadJoinedGroups(handler: CompletionHandler? = null)

    abstract fun loadApplications(completion: CompletionHandler? = null)

    abstract fun acceptApplication(info: GroupApplicationInfo, completion: CompletionHandler? = null)

    abstract fun refuseApplication(info: GroupApplicationInfo, completion: CompletionHandler? = null)

    abstract fun clearApplicationUnreadCount(completion: CompletionHandler? = null)

    abstract fun loadGroupAttributes(groupID: String, keys: List<String>?, handler: CompletionHandler? = null)

    abstract fun muteAllMembers(groupID: String, isMuted: Boolean, handler: CompletionHandler? = null)

    abstract fun setInviteOption(groupID: String, option: GroupInviteOption, handler: CompletionHandler? = null)

    abstract fun setJoinOption(groupID: String, option: GroupJoinOption, handler: CompletionHandler? = null)

    /**
     * Takes a whole GroupInfo, and its groupID picks the group.
     */
    abstract fun updateProfile(groupInfo: GroupInfo, handler: CompletionHandler? = null)
}
