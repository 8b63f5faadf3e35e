/*
 * Keeps an observable, in-memory picture of the signed-in user's joined groups and pending join
 * applications on top of the IM SDK's group manager, and turns SDK group callbacks into store
 * updates and GroupEvent emissions. Public operations either call the SDK with a callback
 * directly, or launch on scope and await a suspend wrapper that turns SDK errors into
 * ChatException before reporting to the caller's handler. The shared state is the three
 * MutableStateFlows exposed through state, and every write goes through value or update.
 * Construction registers the group listener and starts watching login status, which clears all
 * cached state when a new login follows a logout. Listener handlers that edit a group's fields act
 * only on groups already cached, while a kick of the logged-in user, a quit or a dismissal removes
 * the group and emits an event whether or not it was cached.
 */
package io.trtc.tuikit.atomicxcore.impl.group

import com.tencent.imsdk.common.IMLog
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMGroupApplication
import com.tencent.imsdk.v2.V2TIMGroupApplicationResult
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupInfoResult
import com.tencent.imsdk.v2.V2TIMGroupListener
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMValueCallback

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.CreateGroupCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GetGroupInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupApplicationHandledResult
import io.trtc.tuikit.atomicxcore.api.group.GroupApplicationHandledStatus
import io.trtc.tuikit.atomicxcore.api.group.GroupApplicationInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupApplicationType
import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupEvent
import io.trtc.tuikit.atomicxcore.api.group.GroupInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupState
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.WeakGroupListenerWrapper

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Group Store – Implementation
 *
 * Manages the current user's joined-group list and group membership events.
 */
class GroupStoreImpl(
    private val loginStore: LoginStore = LoginStore.shared
) : GroupStore() {

    /**
     * SupervisorJob stops one failed child coroutine, such as a single request, from cancelling
     * the scope and its siblings, including the login observer. Dispatchers.Main means handlers
     * called from launched blocks run on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Volatile
    private var isGroupListenerRegistered = false

    /**
     * Entries are looked up by groupID everywhere in this class. mergeGroupInfoIntoJoinedList
     * appends only when no entry has that ID, and loadJoinedGroups replaces the whole list.
     */
    private val _joinedGroupList = MutableStateFlow<List<GroupInfo>>(emptyList())
    /**
     * After a load this holds only unhandled applications. Entries handled through
     * acceptApplication or refuseApplication stay in place with their status and result rewritten
     * until the next load replaces the list.
     */
    internal val _applicationList = MutableStateFlow<List<GroupApplicationInfo>>(emptyList())
    /**
     * Set from the SDK's unreadCount on each load and set to 0 by clearApplicationUnreadCount and
     * resetAfterLogout. Accepting or refusing an application does not change it.
     */
    internal val _unreadApplicationCount = MutableStateFlow(0)
    /**
     * With no replay and a 64-slot buffer that drops the oldest entry, tryEmit never suspends or
     * fails. A collector that subscribes late misses earlier events, events sent with no collector
     * are lost, and a slow collector loses the oldest events once more than 64 are pending.
     */
    private val _groupEventFlow = MutableSharedFlow<GroupEvent>(
        replay = 0, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only views over the three mutable flows, so consumers cannot write back and every
     * change goes through this class.
     */
    override val state = GroupState(
        joinedGroupList = _joinedGroupList.asStateFlow(),
        applicationList = _applicationList.asStateFlow(),
        unreadApplicationCount = _unreadApplicationCount.asStateFlow()
    )

    override val groupEventFlow: SharedFlow<GroupEvent> = _groupEventFlow.asSharedFlow()

    /**
     * Each callback forwards to a private handle method below. The SDK signatures differ in
     * nullability, and the handlers for quit, dismissal and applications turn a null groupID into
     * an empty string.
     */
    @Volatile
    private var groupListener = object : V2TIMGroupListener() {
        override fun onGroupInfoChanged(groupID: String, changeInfoList: List<V2TIMGroupChangeInfo>) {
            handleGroupInfoChanged(groupID, changeInfoList)
        }

        override fun onMemberEnter(groupID: String, memberList: List<V2TIMGroupMemberInfo>) {
            handleMemberEnter(groupID, memberList)
        }

        // The departing member is not passed on; any departure from a cached group triggers a full
        // refresh instead.
        override fun onMemberLeave(groupID: String, member: V2TIMGroupMemberInfo) {
            handleMemberLeave(groupID)
        }

        override fun onMemberInvited(
            groupID: String,
            opUser: V2TIMGroupMemberInfo,
            memberList: List<V2TIMGroupMemberInfo>
        ) {
            handleMemberInvited(groupID, memberList)
        }

        override fun onMemberKicked(
            groupID: String,
            opUser: V2TIMGroupMemberInfo?,
            memberList: List<V2TIMGroupMemberInfo>
        ) {
            handleMemberKicked(groupID, opUser, memberList)
        }

        override fun onQuitFromGroup(groupID: String?) {
            handleQuitFromGroup(groupID)
        }

        override fun onReceiveJoinApplication(groupID: String?, member: V2TIMGroupMemberInfo?, opReason: String?) {
            handleReceiveJoinApplication(groupID, member, opReason)
        }

        override fun onApplicationProcessed(groupID: String?, opUser: V2TIMGroupMemberInfo?, isAgreeJoin: Boolean, opReason: String?) {
            handleApplicationProcessed(groupID, opUser, isAgreeJoin, opReason)
        }

        override fun onGroupDismissed(groupID: String?, opUser: V2TIMGroupMemberInfo?) {
            handleGroupDismissed(groupID, opUser)
        }

        override fun onGrantAdministrator(
            groupID: String,
            opUser: V2TIMGroupMemberInfo?,
            memberList: List<V2TIMGroupMemberInfo>?
        ) {
            // opUser is dropped here and in the revoke callback; only whether the logged-in user
            // appears in memberList matters.
            handleGrantAdministrator(groupID, memberList)
        }

        override fun onRevokeAdministrator(
            groupID: String,
            opUser: V2TIMGroupMemberInfo?,
            memberList: List<V2TIMGroupMemberInfo>?
        ) {
            handleRevokeAdministrator(groupID, memberList)
        }

        override fun onGroupAttributeChanged(groupID: String, groupAttributeMap: MutableMap<String, String>) {
            handleGroupAttributeChanged(groupID, groupAttributeMap)
        }
    }

    /**
     * This wrapper, not groupListener itself, is what is added to and removed from V2TIMManager,
     * so registering and unregistering must use this same instance.
     */
    private val groupListenerWrapper = WeakGroupListenerWrapper(groupListener)


    /**
     * Kept so observeLoginStatus can cancel an earlier collector before starting a new one.
     */
    private var loginStatusJob: Job? = null

    /**
     * Both steps run on construction, so merely creating the store subscribes to SDK group
     * callbacks and to login status changes.
     */
    init {
        registerGroupListenerIfNeeded()
        observeLoginStatus()
    }

    /**
     * Uses the SDK object carried on info, falling back to a lookup in the cached list. If neither
     * yields one, the call fails with code 6017 without contacting the SDK. On success the cached
     * entry is marked as handled by the current user and agreed rather than removed, and the
     * unread count keeps its value.
     */
    override fun acceptApplication(info: GroupApplicationInfo, completion: CompletionHandler?) {
        val rawApp = info.rawApplication ?: findRawApplication(info)
        if (rawApp == null) {
            completion?.onFailure(
                6017,
                "rawApplication is null"
            )
            return
        }
        V2TIMManager.getGroupManager().acceptGroupApplication(
            rawApp,
            info.requestMsg,
            object : V2TIMCallback {
                override fun onSuccess() {
                    // The cached entry is matched by applicationID only. If rawApp was found
                    // through the group, sender and recipient fallback under a different ID, no
                    // cached entry changes, but completion still gets onSuccess.
                    _applicationList.update { list ->
                        list.map {
                            if (it.applicationID == info.applicationID) {
                                it.copy(
                                    status = GroupApplicationHandledStatus.BY_MYSELF,
                                    result = GroupApplicationHandledResult.AGREED
                                )
                            } else it
                        }
                    }
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    val description = desc ?: "Accept group application failed"
                    completion?.onFailure(code, description)
                }
            }
        )
    }

    /**
     * Follows the same steps as acceptApplication, with REFUSED as the recorded result. The same
     * 6017 failure applies when no raw application can be found.
     */
    override fun refuseApplication(info: GroupApplicationInfo, completion: CompletionHandler?) {
        val rawApp = info.rawApplication ?: findRawApplication(info)
        if (rawApp == null) {
            completion?.onFailure(
                6017,
                "rawApplication is null"
            )
            return
        }
        V2TIMManager.getGroupManager().refuseGroupApplication(
            rawApp,
            info.requestMsg,
            object : V2TIMCallback {
                override fun onSuccess() {
                    _applicationList.update { list ->
                        list.map {
                            if (it.applicationID == info.applicationID) {
                                it.copy(
                                    status = GroupApplicationHandledStatus.BY_MYSELF,
                                    result = GroupApplicationHandledResult.REFUSED
                                )
                            } else it
                        }
                    }
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    val description = desc ?: "Refuse group application failed"
                    completion?.onFailure(code, description)
                }
            }
        )
    }

    /**
     * Clears cached groups, applications and the unread count. The listener stays registered and
     * groupEventFlow is untouched. observeLoginStatus calls this when a new login follows a
     * logout.
     */
    internal fun resetAfterLogout() {
        _joinedGroupList.value = emptyList()
        _applicationList.value = emptyList()
        _unreadApplicationCount.value = 0
    }

    /**
     * Only groupID is checked for emptiness; newOwnerID goes to the SDK as given. The cached
     * groupOwner and selfRole are not changed here, only through handleGroupInfoChanged or a later
     * load.
     */
    override fun changeOwner(groupID: String, newOwnerID: String, handler: CompletionHandler?) {
        if (groupID.isEmpty()) {
            handler?.onFailure(6017, "groupID is empty")
            return
        }

        scope.launch {
            try {
                changeOwnerInternal(groupID, newOwnerID)
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * The local count drops to 0 only after the SDK confirms. On error it keeps its previous
     * value.
     */
    override fun clearApplicationUnreadCount(completion: CompletionHandler?) {
        V2TIMManager.getGroupManager().setGroupApplicationRead(
            object : V2TIMCallback {
                override fun onSuccess() {
                    _unreadApplicationCount.value = 0
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    val description = desc ?: "Clear group application unread failed"
                    completion?.onFailure(code, description)
                }
            }
        )
    }

    // ========== Group Lifecycle ==========
    override fun createGroup(params: GroupCreateParams, completion: CreateGroupCompletionHandler) {
        // groupType is sent as the enum's value. A null groupID in the SDK reply reaches
        // completion as an empty string. The new group is not added to _joinedGroupList here, so
        // it appears in the cache only after a load or getGroupInfo.
        val groupInfo = V2TIMGroupInfo()
        groupInfo.groupType = params.groupType.value
        groupInfo.groupName = params.groupName
        groupInfo.groupID = params.groupID
        groupInfo.faceUrl = params.avatarURL
        // A null memberList passes through as null; see convertToMemberList.
        V2TIMManager.getGroupManager().createGroup(
            groupInfo,
            convertToMemberList(params.memberList),
            object : V2TIMValueCallback<String> {
                override fun onSuccess(groupID: String?) {
                    completion.onSuccess(groupID ?: "")
                }

                override fun onError(code: Int, desc: String?) {
                    completion.onFailure(code, desc ?: "")
                }
            }
        )
    }

    /**
     * Nothing local changes here. The cached entry is removed only by handleGroupDismissed.
     */
    override fun dismissGroup(groupID: String, completion: CompletionHandler?) {
        V2TIMManager.getInstance().dismissGroup(
            groupID,
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    override fun getGroupInfo(groupID: String, completion: GetGroupInfoCompletionHandler) {
        // The metric is reported before validation, so a call with an empty groupID is counted
        // too.
        DataReport.reportAtomicMetrics(AtomicMetrics.GROUP)

        if (groupID.isEmpty()) {
            completion.onFailure(6017, "groupID is empty")
            return
        }

        // Runs on scope, so completion is invoked on the main thread.
        scope.launch {
            try {
                val v2GroupInfo = getGroupInfoInternal(groupID)
                val groupInfo = convertToGroupInfo(v2GroupInfo)
                // Only groups with a positive joinTime are merged into the cache; other groups go
                // to completion without touching it. A joined group that is missing from the cache
                // is appended by the merge.
                if (v2GroupInfo.joinTime > 0) {
                    // A failed attribute fetch is not reported. The info is merged without
                    // attributes and the caller still gets onSuccess, with groupAttributes as
                    // convertToGroupInfo left it.
                    runCatching {
                        val groupAttributes = loadGroupAttributesInternal(groupID, null)
                        groupInfo.groupAttributes = groupAttributes
                        mergeGroupInfoIntoJoinedList(groupInfo, includeAttributes = true)
                    }.onFailure {
                        mergeGroupInfoIntoJoinedList(groupInfo, includeAttributes = false)
                    }
                }
                completion.onSuccess(groupInfo)
            } catch (e: ChatException) {
                completion.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * A null message is sent as an empty string. The cache is not updated here, so the group shows
     * up only after loadJoinedGroups or getGroupInfo.
     */
    override fun joinGroup(groupID: String, message: String?, completion: CompletionHandler?) {
        V2TIMManager.getInstance().joinGroup(
            groupID,
            message ?: "",
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }


    /**
     * Each call keeps its own retry counter. The delay is retryDelayMs times the attempt number,
     * capped at maxRetryDelayMs. After the first error it waits 10 ms, then 20, 30, 40 and 50 ms.
     * A sixth error goes to completion, so at most six requests are made.
     */
    override fun loadApplications(completion: CompletionHandler?) {
        val retryDelayMs = 10L
        val maxRetryCount = 5L
        var retryCount = 0
        val maxRetryDelayMs = 50L

        // A local function, so each retry reuses the same captured counter and completion.
        fun requestGroupApplicationList() {
            V2TIMManager.getGroupManager().getGroupApplicationList(
                object : V2TIMValueCallback<V2TIMGroupApplicationResult> {
                    override fun onSuccess(result: V2TIMGroupApplicationResult?) {
                        // The list is replaced, not merged, and keeps only unhandled applications.
                        // A null result or null fields become an empty list and an unread count of
                        // 0.
                        _applicationList.value =
                            convertToGroupApplicationList(result?.groupApplicationList ?: emptyList())
                        _unreadApplicationCount.value = result?.unreadCount ?: 0
                        completion?.onSuccess()
                    }

                    override fun onError(code: Int, desc: String?) {
                        // Retry with a growing, capped delay before reporting the failure
                        if (retryCount < maxRetryCount) {
                            retryCount++
                            scope.launch {
                                delay(minOf(retryDelayMs * retryCount, maxRetryDelayMs))
                                requestGroupApplicationList()
                            }
                        } else {
                            completion?.onFailure(code, desc ?: "")
                        }
                    }
                }
            )
        }

        requestGroupApplicationList()
    }

    /**
     * Fails with code -1 without contacting the SDK unless the group is already cached, so
     * loadJoinedGroups or getGroupInfo must run first.
     */
    override fun loadGroupAttributes(
        groupID: String,
        keys: List<String>?,
        handler: CompletionHandler?
    ) {
        scope.launch {
            try {
                val groupInfo = _joinedGroupList.value.find { it.groupID == groupID }
                if (groupInfo == null) {
                    handler?.onFailure(
                        -1,
                        "Group $groupID not found in joinedGroupList"
                    )
                    return@launch
                }

                // When keys is non-null, the result holds only those keys. They are merged into
                // the cached attribute map below.
                val attributes = loadGroupAttributesInternal(groupID, keys)

                _joinedGroupList.update { list ->
                    list.map { info ->
                        if (info.groupID == groupID) {
                            // Null or empty keys replace the whole map. Otherwise the fetched
                            // pairs are added over the cached map. For example, cached {a=1, b=2}
                            // with keys [b] and result {b=3} gives {a=1, b=3}, and a requested key
                            // missing from the result keeps its cached value.
                            info.copy(groupAttributes = if (keys.isNullOrEmpty()) attributes else (info.groupAttributes ?: emptyMap()) + attributes)
                        } else {
                            info
                        }
                    }
                }
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Reports a metric, then replaces the whole cache with the SDK list and drops entries whose
     * groupID is empty. Attribute maps cached before are not carried over, because
     * convertToGroupInfo does not fill groupAttributes.
     */
    override fun loadJoinedGroups(handler: CompletionHandler?) {
        DataReport.reportAtomicMetrics(AtomicMetrics.GROUP)

        scope.launch {
            try {
                val groups = getJoinedGroupList()
                    .filter { it.groupID.isNotEmpty() }
                    .map { convertToGroupInfo(it) }
                _joinedGroupList.value = groups

                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * This method, setInviteOption, setJoinOption and updateProfile each send one change through
     * the SDK and report the outcome. None of them edits _joinedGroupList, so the cache reflects
     * the change only after handleGroupInfoChanged, a refresh or a load.
     */
    override fun muteAllMembers(groupID: String, isMuted: Boolean, handler: CompletionHandler?) {
        scope.launch {
            try {
                muteAllMembersInternal(groupID, isMuted)
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * The cached entry is removed only by handleQuitFromGroup; this call leaves _joinedGroupList
     * as it is.
     */
    override fun quitGroup(groupID: String, completion: CompletionHandler?) {
        V2TIMManager.getInstance().quitGroup(
            groupID,
            object : V2TIMCallback {
                override fun onSuccess() {
                    completion?.onSuccess()
                }

                override fun onError(code: Int, desc: String?) {
                    completion?.onFailure(code, desc ?: "")
                }
            }
        )
    }

    override fun setInviteOption(
        groupID: String,
        option: GroupInviteOption,
        handler: CompletionHandler?
    ) {
        scope.launch {
            try {
                setInviteOptionInternal(groupID, option)
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    override fun setJoinOption(
        groupID: String,
        option: GroupJoinOption,
        handler: CompletionHandler?
    ) {
        scope.launch {
            try {
                setJoinOptionInternal(groupID, option)
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    // ========== CRUD Operations ==========
    override fun updateProfile(groupInfo: GroupInfo, handler: CompletionHandler?) {
        // Only the non-null name, notification and avatar fields of groupInfo are sent, and the
        // cached entry is not updated here.
        scope.launch {
            try {
                updateProfileInternal(groupInfo)
                handler?.onSuccess()
            } catch (e: ChatException) {
                handler?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Register the group listener once.
     */
    internal fun registerGroupListenerIfNeeded() {
        // Returns at once while the flag is set, so the wrapper is added at most once per
        // registered period.
        if (isGroupListenerRegistered) return

        V2TIMManager.getInstance().addGroupListener(groupListenerWrapper)
        isGroupListenerRegistered = true
    }

    /**
     * Removes the same wrapper that was added and clears the flag, so a later
     * registerGroupListenerIfNeeded adds it again.
     */
    internal fun unregisterGroupListenerIfNeeded() {
        if (!isGroupListenerRegistered) return

        V2TIMManager.getInstance().removeGroupListener(groupListenerWrapper)
        isGroupListenerRegistered = false
    }

    // ========== Helper Methods ==========
    private suspend fun changeOwnerInternal(groupID: String, newOwnerID: String) =
        suspendCancellableCoroutine<Unit> { continuation ->
            V2TIMManager.getGroupManager().transferGroupOwner(groupID, newOwnerID, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    // Every suspend wrapper below follows this pattern. Success resumes the
                    // coroutine. An SDK error resumes it with a ChatException that carries the SDK
                    // code and the description, or an empty string when the description is null.
                    // The public methods catch that exception and pass it to their handlers.
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    /**
     * Asks for a single ID and reads only the first result. Success needs resultCode 0 and a
     * non-null groupInfo. A null or empty result list fails with code -1 and an empty message. A
     * failure for that group carries the result's own code and message.
     */
    private suspend fun getGroupInfoInternal(groupID: String) =
        suspendCancellableCoroutine<V2TIMGroupInfo> { continuation ->
            V2TIMManager.getGroupManager().getGroupsInfo(
                listOf(groupID),
                object : V2TIMValueCallback<List<V2TIMGroupInfoResult>> {
                    override fun onSuccess(results: List<V2TIMGroupInfoResult>?) {
                        val result = results?.firstOrNull()
                        val groupInfo = result?.groupInfo
                        if (result != null && result.resultCode == 0 && groupInfo != null) {
                            continuation.resume(groupInfo)
                        } else {
                            continuation.resumeWithException(
                                ChatException(result?.resultCode ?: -1, result?.resultMessage ?: "")
                            )
                        }
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc ?: ""))
                    }
                }
            )
        }

    /**
     * A null list from the SDK is treated as no groups.
     */
    private suspend fun getJoinedGroupList() =
        suspendCancellableCoroutine<List<V2TIMGroupInfo>> { continuation ->
            V2TIMManager.getGroupManager().getJoinedGroupList(
                object : V2TIMValueCallback<List<V2TIMGroupInfo>> {
                    override fun onSuccess(groups: List<V2TIMGroupInfo>?) {
                        continuation.resume(groups ?: emptyList())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc ?: ""))
                    }
                }
            )
        }

    /**
     * Null keys are passed to the SDK as null. A null attribute map in the reply becomes an empty
     * map.
     */
    private suspend fun loadGroupAttributesInternal(groupID: String, keys: List<String>?) =
        suspendCancellableCoroutine<Map<String, String>> { continuation ->
            V2TIMManager.getGroupManager().getGroupAttributes(
                groupID,
                keys,
                object : V2TIMValueCallback<Map<String, String>> {
                    override fun onSuccess(attributes: Map<String, String>?) {
                        continuation.resume(attributes ?: emptyMap())
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc ?: ""))
                    }
                }
            )
        }

    /**
     * The request object carries only the groupID and the mute flag; it is the only field this
     * change sets.
     */
    private suspend fun muteAllMembersInternal(groupID: String, isMuted: Boolean) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val v2GroupInfo = V2TIMGroupInfo()
            v2GroupInfo.groupID = groupID
            v2GroupInfo.isAllMuted = isMuted
            V2TIMManager.getGroupManager().setGroupInfo(v2GroupInfo, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    private suspend fun setInviteOptionInternal(groupID: String, option: GroupInviteOption) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val v2GroupInfo = V2TIMGroupInfo()
            v2GroupInfo.groupID = groupID
            // The invite option's value goes into groupApproveOpt, the same field
            // convertToGroupInfo reads back through GroupInviteOption.parse.
            v2GroupInfo.groupApproveOpt = option.value
            V2TIMManager.getGroupManager().setGroupInfo(v2GroupInfo, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    private suspend fun setJoinOptionInternal(groupID: String, option: GroupJoinOption) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val v2GroupInfo = V2TIMGroupInfo()
            v2GroupInfo.groupID = groupID
            // The join option's value goes into groupAddOpt, the same field convertToGroupInfo
            // reads back through GroupJoinOption.parse.
            v2GroupInfo.groupAddOpt = option.value
            V2TIMManager.getGroupManager().setGroupInfo(v2GroupInfo, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    private suspend fun updateProfileInternal(groupInfo: GroupInfo) =
        suspendCancellableCoroutine<Unit> { continuation ->
            val v2GroupInfo = V2TIMGroupInfo()
            v2GroupInfo.groupID = groupInfo.groupID
            // Null fields in groupInfo are skipped, so only the provided name, notification and
            // avatar are assigned on the request object.
            groupInfo.groupName?.let { v2GroupInfo.groupName = it }
            groupInfo.notification?.let { v2GroupInfo.notification = it }
            groupInfo.avatarURL?.let { v2GroupInfo.faceUrl = it }
            V2TIMManager.getGroupManager().setGroupInfo(v2GroupInfo, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    /**
     * Maps SDK fields one to one, parsing type, options and role through each enum's parse.
     * groupAttributes is not set here, so callers that need attributes add them afterwards, as
     * getGroupInfo and refreshGroupInfo do.
     */
    private fun convertToGroupInfo(info: V2TIMGroupInfo): GroupInfo {
        return GroupInfo(
            groupID = info.groupID,
            groupName = info.groupName,
            avatarURL = info.faceUrl,
            groupType = GroupType.parse(info.groupType),
            notification = info.notification,
            joinOption = GroupJoinOption.parse(info.groupAddOpt),
            inviteOption = GroupInviteOption.parse(info.groupApproveOpt),
            memberCount = info.memberCount,
            isAllMuted = info.isAllMuted,
            groupOwner = info.owner,
            selfRole = GroupMemberRole.parse(info.role)
        )
    }

    /**
     * A null list stays null. Every listed user is added with the MEMBER role.
     */
    private fun convertToMemberList(memberList: List<String>?): List<V2TIMCreateGroupMemberInfo>? {
        return memberList?.map { userId ->
            V2TIMCreateGroupMemberInfo().apply {
                this.userID = userId
                role = GroupMemberRole.MEMBER.value
            }
        }
    }

    /**
     * Keeps the SDK object as rawApplication so acceptApplication and refuseApplication can hand
     * it back to the SDK.
     */
    private fun convertToGroupApplicationInfo(application: V2TIMGroupApplication): GroupApplicationInfo {
        return GroupApplicationInfo(
            applicationID = generateApplicationID(application),
            groupID = application.groupID,
            fromUser = application.fromUser,
            fromUserNickname = application.fromUserNickName,
            fromUserAvatarURL = application.fromUserFaceUrl,
            toUser = application.toUser,
            timestamp = application.addTime,
            requestMsg = application.requestMsg,
            handledMsg = application.handledMsg,
            type = GroupApplicationType.parse(application.applicationType),
            status = GroupApplicationHandledStatus.parse(application.handleStatus),
            result = GroupApplicationHandledResult.parse(application.handleResult),
            rawApplication = application
        )
    }

    /**
     * Handled applications are dropped before conversion, so after any load the list shows only
     * pending ones.
     */
    internal fun convertToGroupApplicationList(v2List: List<V2TIMGroupApplication>): List<GroupApplicationInfo> {
        return v2List
            .filter { it.handleStatus == GroupApplicationHandledStatus.UNHANDLED.value } // Only unhandled applications
            .map { convertToGroupApplicationInfo(it) }
    }

    /**
     * A null member yields an empty userID and a null nickname and avatar.
     */
    private fun convertToGroupMember(member: V2TIMGroupMemberInfo?): GroupMember {
        return GroupMember(
            userID = member?.userID ?: "",
            nickname = member?.nickName,
            avatarURL = member?.faceUrl
        )
    }

    /**
     * An entry matches either by applicationID or by the same group, sender and recipient, and the
     * first match in list order wins. Null comes back when no entry matches or when the match has
     * no rawApplication.
     */
    private fun findRawApplication(info: GroupApplicationInfo): V2TIMGroupApplication? {
        return _applicationList.value.find {
            it.applicationID == info.applicationID ||
            (it.groupID == info.groupID && it.fromUser == info.fromUser && it.toUser == info.toUser)
        }?.rawApplication
    }

    /**
     * Joins group, application type, add time, sender and recipient with underscores, using empty
     * strings for null users. For example, group g1, type 0, addTime 100, fromUser u1 and toUser
     * null give g1_0_100_u1_. Two applications that share all five values get the same ID.
     */
    private fun generateApplicationID(application: V2TIMGroupApplication): String {
        return "${application.groupID}_${application.applicationType}_${application.addTime}_${application.fromUser ?: ""}_${application.toUser ?: ""}"
    }

    // ========== Listener Callback Handlers ==========
    private fun mergeGroupInfoIntoJoinedList(groupInfo: GroupInfo, includeAttributes: Boolean = false) {
        // Fields that are null in groupInfo keep the cached value, so a partial info cannot erase
        // data. groupAttributes is the exception: when includeAttributes is true it is replaced,
        // even by null. A group not yet cached is appended whole.
        _joinedGroupList.update { list ->
            if (list.any { it.groupID == groupInfo.groupID }) {
                list.map {
                    if (it.groupID == groupInfo.groupID) {
                        it.copy(
                            groupName = groupInfo.groupName ?: it.groupName,
                            avatarURL = groupInfo.avatarURL ?: it.avatarURL,
                            groupType = groupInfo.groupType ?: it.groupType,
                            notification = groupInfo.notification ?: it.notification,
                            joinOption = groupInfo.joinOption ?: it.joinOption,
                            inviteOption = groupInfo.inviteOption ?: it.inviteOption,
                            memberCount = groupInfo.memberCount ?: it.memberCount,
                            isAllMuted = groupInfo.isAllMuted ?: it.isAllMuted,
                            groupOwner = groupInfo.groupOwner ?: it.groupOwner,
                            selfRole = groupInfo.selfRole ?: it.selfRole,
                            groupAttributes = if (includeAttributes) groupInfo.groupAttributes else it.groupAttributes
                        )
                    } else it
                }
            } else {
                list + groupInfo
            }
        }
    }

    /**
     * Replaces the cached entry wholesale, including fields that are null in groupInfo. A group
     * that is not cached is ignored rather than added.
     */
    private fun updateJoinedGroupList(groupInfo: GroupInfo) {
        _joinedGroupList.update { list ->
            val index = list.indexOfFirst { it.groupID == groupInfo.groupID }
            if (index != -1) {
                list.toMutableList().apply { set(index, groupInfo) }
            } else list
        }
    }

    /**
     * Removing an ID that is not cached, such as an empty string from a null callback ID, leaves
     * the list unchanged.
     */
    private fun removeGroupFromJoinedList(groupID: String) {
        _joinedGroupList.update { list ->
            list.filter { it.groupID != groupID }
        }
    }

    /**
     * Does nothing when the group is not cached.
     */
    private fun updateSelfRole(groupID: String, role: GroupMemberRole) {
        _joinedGroupList.update { list ->
            if (list.any { it.groupID == groupID }) {
                list.map { groupInfo ->
                    if (groupInfo.groupID == groupID) {
                        groupInfo.copy(selfRole = role)
                    } else groupInfo
                }
            } else list
        }
    }

    private fun sendGroupEvent(event: GroupEvent) {
        // With DROP_OLDEST buffering, tryEmit does not fail, so its Boolean result is not checked.
        _groupEventFlow.tryEmit(event)
    }

    private fun handleGroupInfoChanged(groupID: String, changeInfoList: List<V2TIMGroupChangeInfo>) {
        // Returns early for uncached groups. Changes are applied in list order, so when a type
        // appears twice the later value wins, and types not listed below are ignored.
        val index = _joinedGroupList.value.indexOfFirst { it.groupID == groupID }
        if (index == -1) return

        _joinedGroupList.update { list ->
            list.map { groupInfo ->
                if (groupInfo.groupID == groupID) {
                    var updatedInfo = groupInfo
                    changeInfoList.forEach {
                        when (it.type) {
                            // Group name
                            1 -> {
                                updatedInfo = updatedInfo.copy(groupName = it.value)
                            }

                            // Notification
                            3 -> {
                                updatedInfo = updatedInfo.copy(notification = it.value)
                            }

                            // Avatar URL
                            4 -> {
                                updatedInfo = updatedInfo.copy(avatarURL = it.value)
                            }

                            // Owner
                            5 -> {
                                // selfRole becomes OWNER when the new owner is the logged-in user
                                // and drops from OWNER to MEMBER when someone else takes over. For
                                // example, a user who is OWNER, given a change naming u2, ends
                                // with groupOwner u2 and selfRole MEMBER.
                                updatedInfo = updatedInfo.copy(
                                    groupOwner = it.value,
                                    selfRole = if (it.value == V2TIMManager.getInstance().loginUser) {
                                        GroupMemberRole.OWNER
                                    } else if (updatedInfo.selfRole == GroupMemberRole.OWNER) {
                                        GroupMemberRole.MEMBER
                                    } else {
                                        updatedInfo.selfRole
                                    }
                                )
                            }

                            // Mute all
                            8 -> {
                                updatedInfo = updatedInfo.copy(isAllMuted = it.boolValue)
                            }

                            // Join option
                            11 -> {
                                updatedInfo = updatedInfo.copy(
                                    joinOption = GroupJoinOption.parse(it.intValue)
                                )
                            }

                            // Invite option
                            12 -> {
                                updatedInfo = updatedInfo.copy(
                                    inviteOption = GroupInviteOption.parse(it.intValue)
                                )
                            }
                        }
                    }
                    updatedInfo
                } else groupInfo
            }
        }
    }

    /**
     * Refreshes from the SDK instead of editing memberCount locally. An empty member list causes
     * no request.
     */
    private fun handleMemberEnter(groupID: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (!_joinedGroupList.value.any { it.groupID == groupID }) return
        if (memberList.isNotEmpty()) refreshGroupInfo(groupID)
    }

    /**
     * Refreshes on any departure from a cached group; there is no list to check, since only one
     * member is passed.
     */
    private fun handleMemberLeave(groupID: String) {
        if (!_joinedGroupList.value.any { it.groupID == groupID }) return
        refreshGroupInfo(groupID)
    }

    private fun handleMemberInvited(groupID: String, memberList: List<V2TIMGroupMemberInfo>) {
        if (!_joinedGroupList.value.any { it.groupID == groupID }) return
        if (memberList.isNotEmpty()) refreshGroupInfo(groupID)
    }

    private fun handleMemberKicked(groupID: String, opUser: V2TIMGroupMemberInfo?, memberList: List<V2TIMGroupMemberInfo>) {
        val loginUser = V2TIMManager.getInstance().loginUser
        // If the logged-in user is among the kicked members, the group is removed and the event is
        // emitted, even for a group that is not cached. Otherwise a cached group is refreshed.
        if (memberList.any { it.userID == loginUser }) {
            removeGroupFromJoinedList(groupID)
            // opUser may be null, and convertToGroupMember turns it into an empty member.
            sendGroupEvent(GroupEvent.OnKickedFromGroup(groupID, convertToGroupMember(opUser)))
        } else if (_joinedGroupList.value.any { it.groupID == groupID }) {
            refreshGroupInfo(groupID)
        }
    }

    /**
     * A null groupID becomes an empty string, and the event is still emitted with it.
     */
    private fun handleQuitFromGroup(groupID: String?) {
        val id = groupID ?: ""
        removeGroupFromJoinedList(id)
        sendGroupEvent(GroupEvent.OnQuitFromGroup(id))
    }

    /**
     * Reloads the application list without a completion and emits the event at once, without
     * waiting for the reload. Collectors that react to the event may therefore still see the
     * previous applicationList. An empty reason is sent as null.
     */
    private fun handleReceiveJoinApplication(groupID: String?, member: V2TIMGroupMemberInfo?, opReason: String?) {
        loadApplications(null)
        sendGroupEvent(GroupEvent.OnReceiveJoinApplication(
            groupID = groupID ?: "",
            member = convertToGroupMember(member),
            opReason = opReason?.takeIf { it.isNotEmpty() }
        ))
    }

    /**
     * Only emits an event; the application and group caches are not changed here.
     */
    private fun handleApplicationProcessed(groupID: String?, opUser: V2TIMGroupMemberInfo?, isAgreeJoin: Boolean, opReason: String?) {
        sendGroupEvent(GroupEvent.OnApplicationProcessed(
            groupID = groupID ?: "",
            opUser = convertToGroupMember(opUser),
            isAgreeJoin = isAgreeJoin,
            opReason = opReason?.takeIf { it.isNotEmpty() }
        ))
    }

    /**
     * Removes the group and emits the event whether or not the group was cached. A null ID becomes
     * an empty string.
     */
    private fun handleGroupDismissed(groupID: String?, opUser: V2TIMGroupMemberInfo?) {
        val id = groupID ?: ""
        removeGroupFromJoinedList(id)
        sendGroupEvent(GroupEvent.OnGroupDismissed(id, convertToGroupMember(opUser)))
    }

    /**
     * Only the logged-in user's role is tracked. Grants to other members, or a null memberList,
     * change nothing.
     */
    private fun handleGrantAdministrator(groupID: String, memberList: List<V2TIMGroupMemberInfo>?) {
        val selfID = V2TIMManager.getInstance().loginUser
        if (memberList?.any { it?.userID == selfID } == true) {
            updateSelfRole(groupID, GroupMemberRole.ADMIN)
        }
    }

    /**
     * Sets selfRole to MEMBER when the logged-in user is among the revoked members, and only if
     * the group is cached.
     */
    private fun handleRevokeAdministrator(groupID: String, memberList: List<V2TIMGroupMemberInfo>?) {
        val selfID = V2TIMManager.getInstance().loginUser
        if (memberList?.any { it?.userID == selfID } == true) {
            updateSelfRole(groupID, GroupMemberRole.MEMBER)
        }
    }

    /**
     * The delivered map replaces the cached map wholesale rather than being merged.
     */
    private fun handleGroupAttributeChanged(groupID: String, groupAttributeMap: Map<String, String>) {
        if (!_joinedGroupList.value.any { it.groupID == groupID }) return
        _joinedGroupList.update { list ->
            list.map {
                if (it.groupID == groupID) it.copy(groupAttributes = groupAttributeMap) else it
            }
        }
    }

    /**
     * Refresh group info from SDK and update local state
     *
     * Called when members join, leave, are invited or are kicked.
     *
     * Note: This method preserves groupAttributes from existing local state, as the converted SDK info carries none
     */
    private fun refreshGroupInfo(groupID: String) {
        // Attributes are read from the cache before the SDK call so they survive the wholesale
        // replacement. Errors are logged and not reported further. If the group has left the cache
        // in the meantime, updateJoinedGroupList ignores the result.
        scope.launch {
            try {
                val existingGroupInfo = _joinedGroupList.value.find { it.groupID == groupID }
                val existingAttributes = existingGroupInfo?.groupAttributes

                val v2GroupInfo = getGroupInfoInternal(groupID)
                val updatedGroupInfo = convertToGroupInfo(v2GroupInfo).copy(
                    groupAttributes = existingAttributes
                )
                updateJoinedGroupList(updatedGroupInfo)
            } catch (e: ChatException) {
                IMLog.e("GroupStoreImpl", "refreshGroupInfo error: ${e.message}")
            }
        }
    }

    /**
     * Observe LoginStore.loginStatus for the store's entire lifetime.
     */
    private fun observeLoginStatus() {
        // Cancelling first keeps a second call from running two collectors at once.
        loginStatusJob?.cancel()
        loginStatusJob = scope.launch {
            // Seeded with the current value because collecting a StateFlow delivers the current
            // value first. That first emission equals lastStatus and triggers nothing.
            var lastStatus = loginStore.loginState.loginStatus.value
            // Collecting a StateFlow does not complete on its own, so this job lasts until it or
            // scope is cancelled.
            loginStore.loginState.loginStatus.collect { status ->
                if (lastStatus == LoginStatus.LOGOUT && status == LoginStatus.LOGINED) {
                    // Only an observed change from LOGOUT to LOGINED clears the cache, so the
                    // previous account's data is dropped when the next login completes, not at
                    // logout itself.
                    resetAfterLogout()
                }
                lastStatus = status
            }
        }
    }
}
