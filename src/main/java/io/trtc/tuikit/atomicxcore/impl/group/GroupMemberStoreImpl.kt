/*
 * Keeps an observable list of the members of the one group passed in at construction. Two sources
 * feed it: explicit requests, and SDK events. Each public operation launches a coroutine on the
 * main dispatcher and awaits a private suspend helper. The helper wraps one SDK callback call and
 * turns SDK errors into ChatException, which is then passed to the completion handler. Group and
 * friendship listeners registered at construction patch the list in place, and group events for
 * other group IDs are ignored. Paging of ordinary members lives in memberNextSeq and
 * hasMoreMembers, so loadMembers must succeed before loadMoreMembers can fetch anything.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendshipListener
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberInfoResult
import com.tencent.imsdk.v2.V2TIMGroupMemberOperationResult
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GetMemberInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberFilterRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberState
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberStore
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.WeakFriendshipListenerWrapper
import io.trtc.tuikit.atomicxcore.impl.common.WeakGroupListenerWrapper

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@Suppress("HardCodedStringLiteral")
class GroupMemberStoreImpl(
    private val groupID: String
) : GroupMemberStore() {

    /**
     * Every public operation launches in this scope, so completion handlers are invoked on the
     * main thread and list updates from requests happen there too.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Each change replaces the whole list through value or update rather than mutating it, so
     * collectors of state.memberList always receive a new list instance.
     */
    private val _memberList = MutableStateFlow<List<GroupMember>>(emptyList())
    private val _hasMoreMembers = MutableStateFlow<Boolean>(false)
    /**
     * Paging cursor for ordinary members. Only the MEMBER branch of the list-fetch callback writes
     * it, and loadMembers resets it. A value of 0 or less means no further page is known.
     */
    private var memberNextSeq: Long = 0
    override val state: GroupMemberState = GroupMemberState(
        memberList = _memberList.asStateFlow(),
        hasMoreMembers = _hasMoreMembers.asStateFlow()
    )

    /**
     * Each override only forwards to a handler, and each handler first compares the event's group
     * ID with groupID. The operator arguments are not used.
     */
    private val groupListener = object : V2TIMGroupListener() {
        override fun onMemberEnter(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
            handleMemberEnter(gid, memberList)
        }

        override fun onMemberLeave(gid: String, member: V2TIMGroupMemberInfo) {
            handleMemberLeave(gid, member)
        }

        override fun onMemberInvited(
            gid: String,
            opUser: V2TIMGroupMemberInfo,
            memberList: List<V2TIMGroupMemberInfo>
        ) { handleMemberInvited(gid, memberList) }

        override fun onMemberKicked(
            gid: String,
            opUser: V2TIMGroupMemberInfo,
            memberList: List<V2TIMGroupMemberInfo>
        ) { handleMemberKicked(gid, memberList) }

        override fun onGrantAdministrator(
            gid: String,
            opUser: V2TIMGroupMemberInfo,
            memberList: List<V2TIMGroupMemberInfo>
        ) { handleGrantAdministrator(gid, memberList) }

        override fun onRevokeAdministrator(
            gid: String,
            opUser: V2TIMGroupMemberInfo,
            memberList: List<V2TIMGroupMemberInfo>
        ) { handleRevokeAdministrator(gid, memberList) }

        override fun onMemberInfoChanged(
            gid: String,
            changeInfoList: List<V2TIMGroupMemberChangeInfo>
        ) { handleMemberInfoChanged(gid, changeInfoList) }

        override fun onGroupInfoChanged(gid: String, changeInfos: List<V2TIMGroupChangeInfo>) {
            handleGroupInfoChanged(gid, changeInfos)
        }
    }

    /**
     * Entering members are appended through addMembers, which skips user IDs already in the list,
     * so a repeated event adds nothing.
     */
    private fun handleMemberEnter(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (gid != groupID) { return }
        addMembers(memberList)
    }

    /**
     * Removes by user ID. A user who is not in the loaded list leaves it unchanged.
     */
    private fun handleMemberLeave(gid: String, member: V2TIMGroupMemberInfo) {
        if (gid != groupID) { return }
        _memberList.update { list ->
            list.filterNot { it.userID == member.userID }
        }
    }

    private fun handleMemberInvited(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (gid != groupID) { return }
        addMembers(memberList)
    }

    /**
     * Collecting the kicked IDs into a set lets several users be removed in one pass over the
     * list.
     */
    private fun handleMemberKicked(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (gid != groupID) { return }
        val kickedIds = memberList.map { it.userID }.toSet()
        _memberList.update { list ->
            list.filterNot { it.userID in kickedIds }
        }
    }

    /**
     * Only members already in the loaded list are promoted. Granted users who have not been loaded
     * are not added.
     */
    private fun handleGrantAdministrator(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (gid != groupID) { return }
        val adminIds = memberList.map { it.userID }.toSet()
        _memberList.update { list ->
            list.map { member ->
                if (member.userID in adminIds) {
                    member.copy(role = GroupMemberRole.ADMIN)
                } else {
                    member
                }
            }
        }
    }

    /**
     * Revoked members are set to MEMBER regardless of their previous role. IDs not in the list are
     * ignored.
     */
    private fun handleRevokeAdministrator(gid: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (gid != groupID) { return }
        val revokedIds = memberList.map { it.userID }.toSet()
        _memberList.update { list ->
            list.map { member ->
                if (member.userID in revokedIds) {
                    member.copy(role = GroupMemberRole.MEMBER)
                } else {
                    member
                }
            }
        }
    }

    /**
     * Only muteUntil is rewritten. The relative muteTime is added to the server time to give an
     * absolute value: serverTime 1000 with muteTime 60 gives 1060, while a muteTime of 0 or less
     * clears it to 0.
     */
    private fun handleMemberInfoChanged(gid: String, changeInfoList: List<V2TIMGroupMemberChangeInfo>) {
        if (gid != groupID || changeInfoList.isEmpty()) { return }
        // If the same user appears twice in one event, associateBy keeps the last entry.
        val changeInfoMap = changeInfoList.associateBy { it.userID }
        // Read once outside update, so every member in the batch shares one base time even if
        // update reruns its lambda.
        val serverTime = V2TIMManager.getInstance().serverTime
        _memberList.update { list ->
            list.map { member ->
                val changeInfo = changeInfoMap[member.userID] ?: return@map member
                member.copy(
                    muteUntil = if (changeInfo.muteTime > 0) {
                        serverTime + changeInfo.muteTime
                    } else {
                        0L
                    }
                )
            }
        }
    }

    /**
     * Only entries whose type is 5 and whose value is non-empty are applied. That value is taken
     * as the user ID of the new owner.
     */
    private fun handleGroupInfoChanged(gid: String, changeInfos: List<V2TIMGroupChangeInfo>) {
        if (gid != groupID) { return }
        for (changeInfo in changeInfos) {
            if (changeInfo == null) { continue }
            if (changeInfo.type != 5) { continue }
            val newOwner = changeInfo.value
            if (newOwner.isNullOrEmpty()) { continue }
            // Any other member holding OWNER is demoted to MEMBER, and the matching member becomes
            // OWNER. For example, A(OWNER) and B(MEMBER) with value "B" become A(MEMBER) and
            // B(OWNER). If B is not loaded, A is still demoted.
            _memberList.update { list ->
                list.map { member ->
                    when {
                        member.role == GroupMemberRole.OWNER && member.userID != newOwner -> {
                            member.copy(role = GroupMemberRole.MEMBER)
                        }
                        member.userID == newOwner -> {
                            member.copy(role = GroupMemberRole.OWNER)
                        }
                        else -> member
                    }
                }
            }
        }
    }

    private val friendshipListener = object : V2TIMFriendshipListener() {
        override fun onFriendInfoChanged(infoList: List<V2TIMFriendInfo>?) {
            handleFriendInfoChanged(infoList)
        }
    }

    /**
     * Friend profile changes are not tied to a group. They update nickname and avatar for every
     * loaded member whose user ID matches, and leave the other fields as they were.
     */
    private fun handleFriendInfoChanged(infoList: List<V2TIMFriendInfo?>?) {
        if (infoList == null) {
            return
        }
        // Entries are keyed by their possibly-null user ID, so a member matches only an entry
        // carrying the same ID.
        val infoMap = infoList.associateBy { it?.userID }
        _memberList.update { list ->
            list.map { member ->
                val info = infoMap[member.userID] ?: return@map member
                member.copy(
                    nickname = info.userProfile.nickName,
                    avatarURL = info.userProfile.faceUrl
                )
            }
        }
    }

    /**
     * The wrappers must be declared above init: properties and init blocks run in declaration
     * order, so moving init higher would register uninitialised wrappers.
     */
    private val friendshipListenerWrapper = WeakFriendshipListenerWrapper(friendshipListener)

    private val groupListenerWrapper = WeakGroupListenerWrapper(groupListener)

    /**
     * Registration happens during construction, so events can arrive before any loadMembers call.
     * Until then the handlers work on the empty list.
     */
    init {
        V2TIMManager.getInstance().addGroupListener(groupListenerWrapper)
        V2TIMManager.getFriendshipManager().addFriendListener(friendshipListenerWrapper)
    }

    /**
     * The stored list is not changed here. New members appear only when the group listener reports
     * the invite or entry.
     */
    override fun addMember(userIDList: List<String>, completion: CompletionHandler?) {
        scope.launch {
            try {
                addGroupMemberInternal(userIDList)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * As with addMember, removal from the local list waits for the kick event from the group
     * listener.
     */
    override fun deleteMember(userIDList: List<String>, completion: CompletionHandler?) {
        scope.launch {
            try {
                deleteGroupMemberInternal(userIDList)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Returns freshly fetched members to the caller without touching the stored list or the paging
     * state.
     */
    override fun getMemberInfo(userIDList: List<String>, completion: GetMemberInfoCompletionHandler) {
        scope.launch {
            try {
                val members = fetchGroupMembersInfoInternal(userIDList)
                completion.onSuccess(members)
            } catch (e: ChatException) {
                completion.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Reloads from the first page, fetching owners and admins before ordinary members and merging
     * them without duplicates.
     */
    override fun loadMembers(roleList: List<GroupMemberFilterRole>, completion: CompletionHandler?) {
        DataReport.reportAtomicMetrics(AtomicMetrics.GROUP_MEMBER)
        scope.launch {
            // Paging is reset before any fetch. If a later fetch fails, hasMoreMembers stays false
            // and loadMoreMembers does nothing, while the old list remains.
            memberNextSeq = 0
            _hasMoreMembers.value = false
            try {
                val rolesToFetch = normalizeRoleList(roleList)
                val members = mutableListOf<GroupMember>()
                val userIDSet = mutableSetOf<String>()
                // Every requested role except MEMBER is fetched once from sequence 0. Their
                // results are not paged further.
                val specialRoles = rolesToFetch.filterNot { it == GroupMemberFilterRole.MEMBER }
                for (role in specialRoles) {
                    // A failed role fetch throws, so the load fails and the current list is kept.
                    fetchGroupMemberListInternal(role, 0).forEach { member ->
                        if (userIDSet.add(member.userID)) {
                            members.add(member)
                        }
                    }
                }
                // The MEMBER fetch runs last, and only it updates memberNextSeq and
                // hasMoreMembers. The paging state therefore describes the ordinary-member pages
                // alone.
                if (rolesToFetch.contains(GroupMemberFilterRole.MEMBER)) {
                    fetchGroupMemberListInternal(GroupMemberFilterRole.MEMBER, 0).forEach { member ->
                        if (userIDSet.add(member.userID)) {
                            members.add(member)
                        }
                    }
                }
                // The list is replaced only after every role fetch has succeeded. Owners come
                // first, then admins, then members, and the first occurrence of a user ID wins.
                _memberList.value = members
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Appends the next page of ordinary members, using the cursor left by the previous MEMBER
     * fetch.
     */
    override fun loadMoreMembers(completion: CompletionHandler?) {
        scope.launch {
            // With no known further page, for example before any loadMembers, this reports success
            // and changes nothing.
            if (!_hasMoreMembers.value || memberNextSeq <= 0) {
                completion?.onSuccess()
                return@launch
            }
            try {
                // The fetch callback stores the cursor for the following page before resuming. By
                // the time the next lines run, memberNextSeq already points past this page.
                val moreMembers = fetchGroupMemberListInternal(GroupMemberFilterRole.MEMBER, memberNextSeq)
                // Concatenating and then filtering through a set keeps the first occurrence of
                // each user ID. Entries already in the list win over duplicates in the new page.
                val allMembers = (_memberList.value + moreMembers)
                    .let { members ->
                        val userIDSet = mutableSetOf<String>()
                        members.filter { userIDSet.add(it.userID) }
                    }
                _memberList.value = allMembers
                // Repeats what the callback already set. Once the server returns cursor 0, later
                // calls return early at the check above.
                _hasMoreMembers.value = memberNextSeq > 0
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * The local list is not changed here. A new muteUntil arrives only through the
     * member-info-changed event.
     */
    override fun muteMember(userID: String, time: Long, completion: CompletionHandler?) {
        scope.launch {
            try {
                setGroupMemberMuteTimeInternal(userID, time)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * The local role is not changed here. Role updates come only from the administrator events,
     * and the list changes only if the SDK reports them.
     */
    override fun setMemberRole(userID: String, role: GroupMemberRole, completion: CompletionHandler?) {
        scope.launch {
            try {
                setGroupMemberRoleInternal(userID, role)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Only after the server accepts the new name card is it copied onto the current user's entry
     * in the loaded list. Other members are unchanged.
     */
    override fun setSelfNameCard(nameCard: String, completion: CompletionHandler?) {
        scope.launch {
            try {
                setSelfGroupNameCardInternal(nameCard)
                _memberList.update { list ->
                    list.map {
                        if (it.userID == getCurrentUserID()) {
                            it.copy(nameCard = nameCard)
                        } else {
                            it
                        }
                    }
                }
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * The SDK may report success while listing per-user results. The first result other than 1
     * fails the whole call with that result as the error code, even if other users succeeded, and
     * a null result list counts as success.
     */
    private suspend fun addGroupMemberInternal(userIDList: List<String>): Unit =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getGroupManager().inviteUserToGroup(
                groupID,
                userIDList, object : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {
                    override fun onSuccess(results: List<V2TIMGroupMemberOperationResult>?) {
                        val error = results?.firstOrNull { it.result != 1 }
                        if (error != null) {
                            continuation.resumeWithException(
                                ChatException(error.result, "Add group member failed")
                            )
                        } else {
                            continuation.resume(Unit)
                        }
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * Same per-user result check as addGroupMemberInternal. One failed entry fails the call,
     * though others may already be removed on the server.
     */
    private suspend fun deleteGroupMemberInternal(userIDList: List<String>): Unit =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getGroupManager().kickGroupMember(
                groupID,
                userIDList, "", 0,
                object : V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> {
                    override fun onSuccess(results: List<V2TIMGroupMemberOperationResult>?) {
                        val error = results?.firstOrNull { it.result != 1 }
                        if (error != null) {
                            continuation.resumeWithException(
                                ChatException(error.result, "Delete group member failed")
                            )
                        } else {
                            continuation.resume(Unit)
                        }
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * Fetches one page of members for a single role filter, converting each SDK entry to a
     * GroupMember.
     */
    private suspend fun fetchGroupMemberListInternal(
        role: GroupMemberFilterRole,
        nextSeq: Long
    ): List<GroupMember> = suspendCancellableCoroutine { continuation ->
        val v2Role = when (role) {
            GroupMemberFilterRole.ALL -> V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ALL
            GroupMemberFilterRole.OWNER -> V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_OWNER
            GroupMemberFilterRole.ADMIN -> V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ADMIN
            GroupMemberFilterRole.MEMBER -> V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_COMMON
        }

        V2TIMManager.getGroupManager().getGroupMemberList(
            groupID,
            v2Role,
            nextSeq,
            object : V2TIMValueCallback<V2TIMGroupMemberInfoResult> {
                override fun onSuccess(result: V2TIMGroupMemberInfoResult?) {
                    val members = result?.memberInfoList?.map { convertToMember(it) } ?: emptyList()
                    // Paging state is written inside the callback before resume, so the awaiting
                    // coroutine sees the updated cursor. A null result gives an empty list and
                    // resets the cursor to 0.
                    if (role == GroupMemberFilterRole.MEMBER) {
                        memberNextSeq = result?.nextSeq ?: 0
                        _hasMoreMembers.value = memberNextSeq > 0
                    }
                    continuation.resume(members)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc))
                }
            }
        )
    }

    /**
     * A null SDK list gives an empty result rather than an error.
     */
    private suspend fun fetchGroupMembersInfoInternal(userIDList: List<String>): List<GroupMember> =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getGroupManager().getGroupMembersInfo(
                groupID,
                userIDList,
                object : V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>> {
                    override fun onSuccess(memberList: List<V2TIMGroupMemberFullInfo>?) {
                        val members = memberList?.map { convertToMember(it) } ?: emptyList()
                        continuation.resume(members)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * Takes the duration as a Long and passes it to the SDK as an Int.
     */
    private suspend fun setGroupMemberMuteTimeInternal(userID: String, time: Long): Unit =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getGroupManager().muteGroupMember(
                groupID,
                userID,
                time.toInt(),
                object : V2TIMCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * The role enum's value field is what the SDK receives.
     */
    private suspend fun setGroupMemberRoleInternal(userID: String, role: GroupMemberRole): Unit =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getGroupManager().setGroupMemberRole(
                groupID,
                userID, role.value, object : V2TIMCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * Sends a member record carrying only the current user's ID and the new name card.
     */
    private suspend fun setSelfGroupNameCardInternal(nameCard: String): Unit =
        suspendCancellableCoroutine { continuation ->
            val full = V2TIMGroupMemberFullInfo().apply {
                userID = getCurrentUserID()
                this.nameCard = nameCard
            }
            V2TIMManager.getGroupManager().setGroupMemberInfo(
                groupID, full, object : V2TIMCallback {
                    override fun onSuccess() {
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc))
                    }
                }
            )
        }

    /**
     * Base fields come from any member info. Role, friendRemark and muteUntil are filled in only
     * for full info; otherwise they keep the GroupMember defaults, as for members added from join
     * or invite events.
     */
    private fun convertToMember(memberInfo: V2TIMGroupMemberInfo): GroupMember {
        val member = GroupMember(
            userID = memberInfo.userID,
            nickname = memberInfo.nickName,
            nameCard = memberInfo.nameCard,
            avatarURL = memberInfo.faceUrl
        )
        if (memberInfo is V2TIMGroupMemberFullInfo) {
            member.role = GroupMemberRole.parse(memberInfo.role)
            member.friendRemark = memberInfo.friendRemark
            member.muteUntil = memberInfo.muteUntil
        }
        return member
    }

    private fun getCurrentUserID(): String {
        return V2TIMManager.getInstance().loginUser ?: ""
    }

    /**
     * The set of existing IDs is computed inside update, so the check uses the latest list. When
     * nothing is new, the same list instance is returned.
     */
    private fun addMembers(memberList: List<V2TIMGroupMemberInfo>) {
        _memberList.update { existing ->
            val existingUserIDs = existing.map { it.userID }.toSet()
            val newMembers = memberList.filter { it.userID !in existingUserIDs }
                .map { convertToMember(it) }
            if (newMembers.isNotEmpty()) {
                existing + newMembers
            } else {
                existing
            }
        }
    }

    // An empty list or one containing ALL means owners, admins and members; otherwise highest role value first.
    private fun normalizeRoleList(roleList: List<GroupMemberFilterRole>): List<GroupMemberFilterRole> {
        // Duplicates are removed before sorting, so [ADMIN, ADMIN] becomes [ADMIN] and each role
        // is fetched once.
        if (roleList.isNotEmpty() && !roleList.contains(GroupMemberFilterRole.ALL)) {
            return roleList.distinct().sortedByDescending { it.value }
        }
        return listOf(
            GroupMemberFilterRole.OWNER,
            GroupMemberFilterRole.ADMIN,
            GroupMemberFilterRole.MEMBER,
        )
    }

}
