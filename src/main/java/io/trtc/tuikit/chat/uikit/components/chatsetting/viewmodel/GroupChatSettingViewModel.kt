/*
 * Backs the group settings page by turning the joined group list, the member store's lists and the
 * conversation into StateFlows kept in a main-thread scope. The flows start eagerly when the
 * object is built and hold their initial values until data arrives. load() then fetches the group
 * and the conversation and starts member loading that is driven by the user's permission. Changes
 * go straight to the group, member or conversation store, and on success fetch the group or
 * members again so the flows catch up. Pin and do-not-disturb are written early and restored on
 * failure. release() cancels the scope, which stops every derived flow.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel

import com.tencent.imsdk.v2.V2TIMManager
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ReceiveMessageOption
import io.trtc.tuikit.atomicxcore.api.group.GetGroupInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberFilterRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberStore
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * State and actions of the group chat settings page. The group comes from the joined group list,
 * its members from a member store loaded once the user may list them; conversation state (pin,
 * do-not-disturb) from the conversation store and the chat background from the background store.
 */
class GroupChatSettingViewModel(
    val groupID: String,
    private val backgroundStore: MmkvChatBackgroundStore,
    private val groupStore: GroupStore = GroupStore.shared,
    private val memberStore: GroupMemberStore = GroupMemberStore.create(groupID),
    private val conversationStore: ConversationListStore = ConversationListStore.create(),
) {
    val conversationID = "group_$groupID"
    /**
     * Runs on the main dispatcher, dispatching at once when already on it. SupervisorJob keeps one
     * failed child, such as a member load, from cancelling the other collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val conversation = MutableStateFlow<ConversationInfo?>(null)
    /**
     * Read on every access, so it follows the currently logged-in user. It is null when no one is
     * logged in, which leaves selfNameCard empty.
     */
    private val selfID: String? get() = V2TIMManager.getInstance().loginUser
    /**
     * Kotlin runs property initializers in declaration order, so scope must come before this
     * property and this property before every flow built from groupInfo. Moving one above its
     * source would read it uninitialized. Eager sharing keeps the last group readable through
     * value, which updateProfile relies on.
     */
    private val groupInfo = GroupInfoFlow(groupStore.state.joinedGroupList, this)
        .stateIn(scope, SharingStarted.Eagerly, null)

    val groupName: StateFlow<String> = GroupChatSettingViewModelGroupNameFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, "")
    val avatarURL: StateFlow<String> = AvatarUrlFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, "")
    val notification: StateFlow<String> = NotificationFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, "")
    /**
     * These initial values are what the page shows until the group first arrives.
     */
    val groupType: StateFlow<GroupType> = GroupChatSettingViewModelGroupTypeFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, GroupType.WORK)
    val selfRole: StateFlow<GroupMemberRole> = GroupChatSettingViewModelSelfRoleFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, GroupMemberRole.MEMBER)
    val joinGroupApprovalType: StateFlow<GroupJoinOption> = GroupChatSettingViewModelJoinOptionFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, GroupJoinOption.ANY)
    val inviteToGroupApprovalType: StateFlow<GroupInviteOption> = GroupChatSettingViewModelInviteOptionFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, GroupInviteOption.ANY)
    val memberCount: StateFlow<Int> = GroupChatSettingViewModelMemberCountFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, 0)
    val isAllMuted: StateFlow<Boolean> = AllMutedFlow(groupInfo).stateIn(scope, SharingStarted.Eagerly, false)
    /**
     * Taken directly from the member store, so they change whenever it loads or edits members. The
     * admin, muted and name-card flows below are all derived from this list.
     */
    val memberList: StateFlow<List<GroupMember>> = memberStore.state.memberList
    val hasMoreMembers: StateFlow<Boolean> = memberStore.state.hasMoreMembers
    val adminList: StateFlow<List<GroupMember>> = AdminMemberFlow(memberList).stateIn(scope, SharingStarted.Eagerly, emptyList())
    val mutedMemberList: StateFlow<List<GroupMember>> = MutedMembersFlow(memberList).stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Scans the loaded members for the current user. If that user is not in the loaded list, the
     * value is an empty string.
     */
    val selfNameCard: StateFlow<String> = memberList
        .map { list -> list.firstOrNull { it.userID == selfID }?.nameCard ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")
    val isNotDisturb: StateFlow<Boolean> = ReceiveOptionMutedFlow(conversation).stateIn(scope, SharingStarted.Eagerly, false)
    val isPinned: StateFlow<Boolean> = PinnedFlow(conversation).stateIn(scope, SharingStarted.Eagerly, false)
    val chatBackgroundImageUri: StateFlow<String?> = backgroundStore.observeBackground(conversationID)

    /**
     * Fetches the group into the joined list and the conversation; members load whenever the
     * user is (again) allowed to list them.
     */
    fun load() {
        fetchGroup()
        loadConversation()
        // Each call to load launches one more collector. distinctUntilChanged keeps a repeat of
        // the same permission value from triggering another member load.
        scope.launch {
            PermissionFlow(groupInfo).distinctUntilChanged().collect(MemberLoadCollector(this@GroupChatSettingViewModel))
        }
    }

    fun release() {
        // After this, every eagerly shared flow stops updating, and coroutines launched by
        // refreshMembers in the cancelled scope no longer run their bodies.
        scope.cancel()
    }

    /**
     * Suspends until the handler resumes the continuation with the load's Boolean result.
     * Cancelling the caller ends the wait.
     */
    internal suspend fun loadMembersInternal(role: GroupMemberFilterRole): Boolean = suspendCancellableCoroutine {
        memberStore.loadMembers(listOf(role), LoadMembersResultHandler(it))
    }

    /**
     * Pages further through the member list with the same suspend-until-resumed pattern.
     */
    suspend fun loadMoreMembers(): Boolean = suspendCancellableCoroutine {
        memberStore.loadMoreMembers(LoadMoreMembersResultHandler(it))
    }

    private fun loadConversation() {
        conversationStore.getConversationInfo(conversationID, object : GetConversationInfoCompletionHandler {
            override fun onSuccess(conversationInfo: ConversationInfo) {
                conversation.value = conversationInfo
            }

            override fun onFailure(code: Int, desc: String) {}
        })
    }

    private fun fetchGroup() {
        groupStore.getGroupInfo(groupID, object : GetGroupInfoCompletionHandler {
            // The result is ignored here, because groupInfo is fed from the store's joined group
            // list and a successful fetch shows up there. Failures are dropped.
            override fun onSuccess(groupInfo: GroupInfo) {}
            override fun onFailure(code: Int, desc: String) {}
        })
    }

    /** After a change to the group, fetches it again so the joined list shows the change. */
    private fun refreshGroup() = CallbackCompletionHandler({ fetchGroup() }, null)

    /** After a change to the members, loads them and the group (its member count) again. */
    private fun refreshMembers() = CallbackCompletionHandler({
        fetchGroup()
        // Reloads every role rather than a narrower filter, and the load's result is not checked.
        scope.launch { loadMembersInternal(GroupMemberFilterRole.ALL) }
    }, null)

    private fun updateProfile(change: (GroupInfo) -> GroupInfo) {
        // Nothing is sent while the group has not arrived, because each change is applied to the
        // full current profile. For example, setGroupName("Team") sends the current info with only
        // groupName replaced.
        val current = groupInfo.value ?: return
        groupStore.updateProfile(change(current), refreshGroup())
    }

    fun setGroupName(name: String) {
        updateProfile { it.copy(groupName = name) }
    }

    fun setGroupAvatar(url: String) {
        updateProfile { it.copy(avatarURL = url) }
    }

    fun setGroupNotification(text: String) {
        updateProfile { it.copy(notification = text) }
    }

    fun setJoinGroupApproveType(option: GroupJoinOption) {
        groupStore.setJoinOption(groupID, option, refreshGroup())
    }

    fun setInviteGroupApproveType(option: GroupInviteOption) {
        groupStore.setInviteOption(groupID, option, refreshGroup())
    }

    fun muteAllMembers(muted: Boolean, onFailure: ((Int, String) -> Unit)? = null) {
        // The handler is built from onFailure alone, so no success callback goes back to the
        // caller.
        groupStore.muteAllMembers(groupID, muted, MuteFailureHandler(onFailure))
    }

    /** Mutes for [seconds]; 0 lifts the mute. */
    fun muteMember(userID: String, seconds: Long, onFailure: ((Int, String) -> Unit)? = null) {
        memberStore.muteMember(userID, seconds, MuteFailureHandler(onFailure))
    }

    fun addMember(userIDs: List<String>) {
        memberStore.addMember(userIDs, refreshMembers())
    }

    fun deleteMember(members: List<GroupMember>) {
        // The store call takes user IDs, so the members are reduced to them. On success the
        // members and the group, with its member count, are reloaded.
        memberStore.deleteMember(members.map { it.userID }, refreshMembers())
    }

    fun setMemberRole(userID: String, role: GroupMemberRole, onFailure: ((Int, String) -> Unit)? = null) {
        memberStore.setMemberRole(userID, role, SetMemberRoleFailureHandler(onFailure))
    }

    fun setSelfNameCard(nameCard: String) {
        // Reloads members afterwards so that selfNameCard, which reads the member list, shows the
        // new card.
        memberStore.setSelfNameCard(nameCard, refreshMembers())
    }

    fun setNotDisturb(enabled: Boolean) {
        // Enabled maps to NOT_NOTIFY and disabled to RECEIVE. The option only goes into the local
        // copy, while the store call gets the Boolean.
        val option = if (enabled) ReceiveMessageOption.NOT_NOTIFY else ReceiveMessageOption.RECEIVE
        val before = conversation.value
        // A null conversation skips the local write. Otherwise the flag shows at once, success
        // refetches, and failure restores before.
        conversation.value = before?.let(DoNotDisturbUpdate(option))
        conversationStore.muteConversation(conversationID, enabled, CallbackCompletionHandler({ loadConversation() }, { _, _ ->
            conversation.value = before
        }))
    }

    fun setPinned(pinned: Boolean) {
        val before = conversation.value
        conversation.value = before?.let(PinChatUpdate(pinned))
        conversationStore.pinConversation(conversationID, pinned, CallbackCompletionHandler({ loadConversation() }, { _, _ ->
            conversation.value = before
        }))
    }

    fun setChatBackground(url: String) {
        backgroundStore.setBackground(conversationID, url)
    }

    fun clearChatBackground() {
        backgroundStore.clearBackground(conversationID)
    }

    fun clearChatHistory() {
        conversationStore.clearConversationMessages(conversationID, null)
    }

    fun quitGroup(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        // Completion goes straight to the caller's callbacks, and no local state changes here.
        groupStore.quitGroup(groupID, CallbackCompletionHandler(onSuccess, onFailure))
    }

    fun dismissGroup(onSuccess: () -> Unit, onFailure: (Int, String) -> Unit) {
        groupStore.dismissGroup(groupID, CallbackCompletionHandler(onSuccess, onFailure))
    }
}
