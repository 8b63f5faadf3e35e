/*
 * Keeps an observable in-memory copy of the signed-in user's friends, incoming friend
 * applications, their unread count and blacklist, and offers operations that change them through
 * the IM SDK friendship manager. Each list lives in a private MutableStateFlow that state
 * publishes read-only. The load methods fill these flows, friendship-listener callbacks patch
 * them, and some operations adjust them locally after the SDK reports success. Callback-based SDK
 * calls are wrapped as suspend functions that throw ChatException; some public methods launch them
 * on a main-thread scope, while others pass SDK callbacks straight through. Construction registers
 * the listener and starts a login-status collector that empties all four flows when the user goes
 * from logged in to logged out.
 */
package io.trtc.tuikit.atomicxcore.impl.contact

import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMFriendAddApplication
import com.tencent.imsdk.v2.V2TIMFriendApplication
import com.tencent.imsdk.v2.V2TIMFriendApplicationResult
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendInfoResult
import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMFriendshipListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMUserStatus
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactOnlineStatus
import io.trtc.tuikit.atomicxcore.api.contact.ContactState
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationInfo
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationType
import io.trtc.tuikit.atomicxcore.api.contact.GetContactInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import io.trtc.tuikit.atomicxcore.impl.common.NotificationCenter
import io.trtc.tuikit.atomicxcore.impl.common.WeakFriendshipListenerWrapper
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Constructing an instance registers the friendship listener with the SDK and starts the login
 * collector, so both are active for as long as the instance keeps them.
 */
internal class ContactStoreImpl : ContactStore() {

    /**
     * Makes registration idempotent, so the wrapper is added or removed at most once per state
     * change. Volatile makes a write on one thread visible on another.
     */
    @Volatile
    private var isFriendshipListenerRegistered = false

    /**
     * Coroutines launched here run on the main dispatcher, so completion handlers called after a
     * suspend call run on the main thread. The black-list retries also schedule their delays on
     * this scope.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Kept so that observeLoginStatus can cancel an earlier collector before it starts a new one,
     * which leaves at most one collector running.
     */
    private var loginStatusJob: Job? = null

    private val _friendList = MutableStateFlow<List<ContactInfo>>(emptyList())

    private val _blackList = MutableStateFlow<List<ContactInfo>>(emptyList())

    /**
     * Holds incoming applications only, because convertToFriendApplicationList drops every other
     * type before anything is stored here.
     */
    private val _friendApplicationList = MutableStateFlow<List<FriendApplicationInfo>>(emptyList())

    /**
     * Set from the server's unread count on load and reset to 0 on read. After a listener add or
     * delete event it is set to the list size instead.
     */
    private val _friendApplicationUnreadCount = MutableStateFlow(0)

    /**
     * Read-only views of the four private flows: callers observe them, and only this class writes
     * the values.
     */
    override val state = ContactState(
        friendList = _friendList.asStateFlow(),
        friendApplicationList = _friendApplicationList.asStateFlow(),
        friendApplicationUnreadCount = _friendApplicationUnreadCount.asStateFlow(),
        blackList = _blackList.asStateFlow()
    )

    /**
     * Forwards each SDK friendship event to a private handler below that patches the matching
     * flow. A null list argument leaves the flows unchanged in every handler except
     * handleFriendInfoChanged, which still runs an update but keeps every entry as it was.
     */
    @Volatile
    private var friendshipListener: V2TIMFriendshipListener = object : V2TIMFriendshipListener() {

        override fun onFriendApplicationListAdded(applicationList: MutableList<V2TIMFriendApplication>?) {
            handleFriendApplicationListAdded(applicationList)
        }

        override fun onFriendApplicationListDeleted(userIDList: MutableList<String>?) {
            handleFriendApplicationListDeleted(userIDList)
        }

        override fun onFriendApplicationListRead() {
            handleFriendApplicationListRead()
        }

        override fun onFriendListAdded(infoList: MutableList<V2TIMFriendInfo>?) {
            handleFriendListAdded(infoList)
        }

        override fun onFriendListDeleted(userIDList: MutableList<String>?) {
            handleFriendListDeleted(userIDList)
        }

        override fun onBlackListAdd(infoList: MutableList<V2TIMFriendInfo>?) {
            handleBlackListAdd(infoList)
        }

        override fun onBlackListDeleted(userIDList: MutableList<String>?) {
            handleBlackListDeleted(userIDList)
        }

        override fun onFriendInfoChanged(infoList: MutableList<V2TIMFriendInfo>?) {
            handleFriendInfoChanged(infoList)
        }
    }

    /**
     * The SDK receives this wrapper rather than the listener itself, so registration and removal
     * must both pass this same instance.
     */
    private val friendshipListenerWrapper = WeakFriendshipListenerWrapper(friendshipListener)

    /**
     * Runs after the property initializers above, which is why the wrapper already exists when the
     * listener is registered here.
     */
    init {
        registerFriendshipListenerIfNeeded()
        observeLoginStatus()
    }

    /**
     * Reacts only to the transition from LOGINED to UNLOGIN. Logging in again does not reload any
     * list here.
     */
    private fun observeLoginStatus() {
        loginStatusJob?.cancel()
        loginStatusJob = scope.launch {
            // Seeded with the current value because a StateFlow collector first receives that same
            // value, so the first pass sees no transition and resets nothing.
            var previousStatus: LoginStatus? = LoginStore.shared.loginState.loginStatus.value
            LoginStore.shared.loginState.loginStatus.collect { currentStatus ->
                // Cached contact data is cleared once the user logs out
                if (previousStatus == LoginStatus.LOGINED && currentStatus == LoginStatus.UNLOGIN) {
                    resetAfterLogout()
                }
                // Remembered so the next emission is compared with this one. For example, LOGINED
                // followed by UNLOGIN resets the flows, while UNLOGIN followed by UNLOGIN does
                // not.
                previousStatus = currentStatus
            }
        }
    }

    /**
     * Upserts by userID: an application from a user already in the list replaces that entry in
     * place, and any other is appended. For example, list [A, B] plus event [B', C] gives [A, B',
     * C], and the unread count is then set to the new list size, 3.
     */
    private fun handleFriendApplicationListAdded(applicationList: List<V2TIMFriendApplication>?) {
        if (applicationList == null) return
        val applications = convertToFriendApplicationList(applicationList)
        val newList = _friendApplicationList.value.toMutableList()
        for (item in applications) {
            val index = newList.indexOfFirst { it.userID == item.userID }
            if (index != -1) {
                newList[index] = item
            } else {
                newList.add(item)
            }
        }
        _friendApplicationList.value = newList
        _friendApplicationUnreadCount.value = _friendApplicationList.value.size
    }

    private fun handleFriendApplicationListDeleted(userIDList: List<String>?) {
        if (userIDList == null) return
        // Removes every application whose userID is in the event list; an empty event list keeps
        // everything.
        _friendApplicationList.value = _friendApplicationList.value.filter { it.userID !in userIDList }
        _friendApplicationUnreadCount.value = _friendApplicationList.value.size
    }

    private fun handleFriendApplicationListRead() {
        _friendApplicationUnreadCount.value = 0
    }

    /**
     * Flags each added friend with isFriend and upserts by userID inside update. An existing entry
     * is replaced whole, so its status becomes UNKNOWN from the conversion, and new users are
     * appended.
     */
    private fun handleFriendListAdded(infoList: List<V2TIMFriendInfo>?) {
        if (infoList == null) return
        val added = infoList.map { convertToContactInfo(it).copy(isFriend = true) }
        _friendList.update { current ->
            val newList = current.toMutableList()
            for (item in added) {
                val index = newList.indexOfFirst { it.userID == item.userID }
                if (index >= 0) {
                    newList[index] = item
                } else {
                    newList.add(item)
                }
            }
            newList
        }
    }

    /**
     * Drops friends whose userID appears in the event; IDs not in the list are ignored.
     */
    private fun handleFriendListDeleted(userIDList: List<String>?) {
        if (userIDList == null) return
        _friendList.value = _friendList.value.filter { it.userID !in userIDList }
    }

    /**
     * Same upsert as for friends, with each entry flagged inBlacklist; only _blackList changes.
     */
    private fun handleBlackListAdd(infoList: List<V2TIMFriendInfo>?) {
        if (infoList == null) return
        val added = infoList.map { convertToContactInfo(it).copy(inBlacklist = true) }
        _blackList.update { current ->
            val newList = current.toMutableList()
            for (item in added) {
                val index = newList.indexOfFirst { it.userID == item.userID }
                if (index >= 0) {
                    newList[index] = item
                } else {
                    newList.add(item)
                }
            }
            newList
        }
    }

    private fun handleBlackListDeleted(userIDList: List<String>?) {
        if (userIDList == null) return
        _blackList.value = _blackList.value.filter { it.userID !in userIDList }
    }

    /**
     * Applies profile and remark changes only to friends already in the list, so users not in it
     * are not added. Fields are overwritten even when the new value is null, unlike
     * mergeFriendsIntoFriendList, while isFriend, inBlacklist and status keep their old values.
     */
    private fun handleFriendInfoChanged(infoList: List<V2TIMFriendInfo>?) {
        // Keyed by userID, so if two entries share one, the later entry wins. A null infoList
        // yields a null map, and every contact then maps to itself.
        val updateMap = infoList?.let { list -> list.associateBy { it?.userID } }
        _friendList.update { current ->
            current.map { contact ->
                val update = updateMap?.get(contact.userID)
                if (update != null) {
                    contact.copy(
                        avatarURL = update.userProfile?.faceUrl,
                        nickname = update.userProfile?.nickName,
                        aboutMe = update.userProfile?.selfSignature,
                        inBlacklist = contact.inBlacklist,
                        friendRemark = update.friendRemark,
                    )
                } else {
                    contact
                }
            }
        }
    }

    /**
     * Called from init. Because of the flag, a second call does nothing, and a call after
     * unregisterFriendshipListenerIfNeeded adds the wrapper again.
     */
    internal fun registerFriendshipListenerIfNeeded() {
        if (isFriendshipListenerRegistered) return
        V2TIMManager.getFriendshipManager().addFriendListener(friendshipListenerWrapper)
        isFriendshipListenerRegistered = true
    }

    /**
     * Removes the same wrapper that was added. When the flag is false the call does nothing, so
     * calling it twice has no extra effect.
     */
    internal fun unregisterFriendshipListenerIfNeeded() {
        if (!isFriendshipListenerRegistered) return
        V2TIMManager.getFriendshipManager().removeFriendListener(friendshipListenerWrapper)
        isFriendshipListenerRegistered = false
    }

    /**
     * Empties all four flows. The login collector calls it on logout, and it is also visible to
     * the rest of the module.
     */
    internal fun resetAfterLogout() {
        _friendList.value = emptyList()
        _friendApplicationList.value = emptyList()
        _friendApplicationUnreadCount.value = 0
        _blackList.value = emptyList()
    }

    /**
     * A missing userID becomes an empty string and status is always UNKNOWN. Callers set isFriend
     * or inBlacklist afterwards with copy.
     */
    private fun convertToContactInfo(friendInfo: V2TIMFriendInfo): ContactInfo {
        val profile = friendInfo.userProfile
        return ContactInfo(
            userID = friendInfo.userID ?: "",
            avatarURL = profile?.faceUrl,
            nickname = profile?.nickName,
            aboutMe = profile?.selfSignature,
            status = ContactOnlineStatus.UNKNOWN,
            friendRemark = friendInfo.friendRemark
        )
    }

    /**
     * Same mapping from a full user profile. No friendRemark is set here, so callers add it when
     * they know it.
     */
    private fun convertToContactInfo(userInfo: V2TIMUserFullInfo): ContactInfo {
        return ContactInfo(
            userID = userInfo.userID ?: "",
            avatarURL = userInfo.faceUrl,
            nickname = userInfo.nickName,
            aboutMe = userInfo.selfSignature,
            status = ContactOnlineStatus.UNKNOWN
        )
    }

    /**
     * The nickname falls back to the userID when it is null or empty, so an application from
     * user42 with nickname "" shows as user42. The SDK object is kept in rawApplication because
     * accept and refuse must pass it back.
     */
    private fun convertToFriendApplicationInfo(application: V2TIMFriendApplication): FriendApplicationInfo {
        return FriendApplicationInfo(
            userID = application.userID ?: "",
            avatarURL = application.faceUrl,
            nickname = if (application.nickname.isNullOrEmpty()) application.userID else application.nickname,
            addSource = application.addSource,
            type = FriendApplicationType.parse(application.type),
            addWording = application.addWording,
            rawApplication = application
        )
    }

    /**
     * Keeps only applications of the COME_IN type, so outgoing applications never reach the store.
     */
    private fun convertToFriendApplicationList(v2List: List<V2TIMFriendApplication>): List<FriendApplicationInfo> {
        return v2List
            .filter { it.type == V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN }
            .map { convertToFriendApplicationInfo(it) }
    }

    /**
     * Each helper of this kind turns one SDK callback into a suspend call. Success resumes with
     * the value, turning a null list into an empty one, and an error resumes with a ChatException
     * carrying the SDK code and the description or an empty string.
     */
    private suspend fun getFriendList(): List<V2TIMFriendInfo> = suspendCancellableCoroutine { continuation ->
        V2TIMManager.getFriendshipManager().getFriendList(object : V2TIMValueCallback<List<V2TIMFriendInfo>> {
            override fun onSuccess(infoList: List<V2TIMFriendInfo>?) {
                continuation.resume(infoList ?: emptyList())
            }

            override fun onError(code: Int, desc: String?) {
                continuation.resumeWithException(ChatException(code, desc ?: ""))
            }
        })
    }

    private suspend fun getUserInfoList(userIDList: List<String>): List<V2TIMUserFullInfo> = suspendCancellableCoroutine { continuation ->
        V2TIMManager.getInstance().getUsersInfo(userIDList, object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
            override fun onSuccess(infoList: List<V2TIMUserFullInfo>?) {
                continuation.resume(infoList ?: emptyList())
            }

            override fun onError(code: Int, desc: String?) {
                continuation.resumeWithException(ChatException(code, desc ?: ""))
            }
        })
    }

    /**
     * Indexes results by their friendInfo userID while keeping the SDK order. Results without a
     * userID are dropped, so callers must allow for a missing key.
     */
    private suspend fun getFriendInfoResultMap(userIDList: List<String>): Map<String, V2TIMFriendInfoResult> = suspendCancellableCoroutine { continuation ->
        V2TIMManager.getFriendshipManager().getFriendsInfo(userIDList, object : V2TIMValueCallback<List<V2TIMFriendInfoResult>> {
            override fun onSuccess(results: List<V2TIMFriendInfoResult>?) {
                val resultMap = LinkedHashMap<String, V2TIMFriendInfoResult>()
                results?.forEach { result ->
                    val userID = result.friendInfo?.userID
                    if (userID != null) {
                        resultMap[userID] = result
                    }
                }
                continuation.resume(resultMap)
            }

            override fun onError(code: Int, desc: String?) {
                continuation.resumeWithException(ChatException(code, desc ?: ""))
            }
        })
    }

    /**
     * After attempt n fails, the next request waits min(10·n, 50) ms, which gives delays of 10,
     * 20, 30, 40 and 50 ms. When the fifth retry also fails, that sixth error is reported as a
     * ChatException, so at most six requests are made.
     */
    private suspend fun getBlackListMap(): Map<String, ContactInfo> = suspendCancellableCoroutine { continuation ->
        val retryDelayMs = 10L
        val maxRetryCount = 5L
        var retryCount = 0
        val maxRetryDelayMs = 50L

        // A failed request is retried with a growing, capped delay before the error is reported
        fun requestBlackList() {
            V2TIMManager.getFriendshipManager().getBlackList(object : V2TIMValueCallback<List<V2TIMFriendInfo>> {
                override fun onSuccess(infoList: List<V2TIMFriendInfo>?) {
                    // Keyed by userID, so for a duplicate user the last entry wins; every value is
                    // flagged inBlacklist.
                    val blackListMap = LinkedHashMap<String, ContactInfo>()
                    infoList?.forEach { friendInfo ->
                        val contactInfo = convertToContactInfo(friendInfo).copy(inBlacklist = true)
                        blackListMap[contactInfo.userID] = contactInfo
                    }
                    // The retries run on scope, independently of this suspension, so the caller
                    // may already be cancelled when a later attempt answers. In that case the
                    // resume is skipped.
                    if (continuation.isActive) {
                        continuation.resume(blackListMap)
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (retryCount < maxRetryCount) {
                        retryCount++
                        scope.launch {
                            delay(minOf(retryDelayMs * retryCount, maxRetryDelayMs))
                            requestBlackList()
                        }
                    } else if (continuation.isActive) {
                        continuation.resumeWithException(ChatException(code, desc ?: ""))
                    }
                }
            })
        }

        requestBlackList()
    }

    /**
     * Deletes one user with V2TIM_FRIEND_TYPE_BOTH. Per-user results in the success payload are
     * not inspected, so any SDK success resumes normally.
     */
    private suspend fun deleteFromFriendList(userID: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            V2TIMManager.getFriendshipManager().deleteFromFriendList(
                listOf(userID),
                V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH,
                object : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
                    override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(ChatException(code, desc ?: ""))
                    }
                }
            )
        }
    }

    /**
     * Adding to and removing from the blacklist likewise ignore per-user results, and neither
     * changes _blackList itself.
     */
    private suspend fun addUserToBlacklist(userID: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            V2TIMManager.getFriendshipManager().addToBlackList(listOf(userID), object : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
                override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }
    }

    private suspend fun removeUserFromBlacklist(userID: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            V2TIMManager.getFriendshipManager().deleteFromBlackList(listOf(userID), object : V2TIMValueCallback<List<V2TIMFriendOperationResult>> {
                override fun onSuccess(results: List<V2TIMFriendOperationResult>?) {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }
    }

    /**
     * Shares its name with the public setFriendRemark; a call with only two arguments resolves to
     * this private suspend version. Only userID and remark are set on the request object.
     */
    private suspend fun setFriendRemark(userID: String, remark: String) {
        suspendCancellableCoroutine<Unit> { continuation ->
            val friendInfo = V2TIMFriendInfo()
            friendInfo.userID = userID
            friendInfo.friendRemark = remark
            V2TIMManager.getFriendshipManager().setFriendInfo(friendInfo, object : V2TIMCallback {
                override fun onSuccess() {
                    continuation.resume(Unit)
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }
    }

    /**
     * Reports the CONTACT metric, then replaces the whole friend list with the server result
     * instead of merging. Entries added earlier by getContactInfo therefore disappear unless the
     * server returns them.
     */
    override fun loadFriends(completion: CompletionHandler?) {
        DataReport.reportAtomicMetrics(AtomicMetrics.CONTACT)
        scope.launch {
            try {
                val friendInfoList = getFriendList()
                _friendList.value = friendInfoList.map { friendInfo ->
                    convertToContactInfo(friendInfo).copy(isFriend = true)
                }
                completion?.onSuccess()
            } catch (e: ChatException) {
                // Only ChatException is caught, which is the type the SDK wrappers throw on error.
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Calls the SDK directly without the scope and replaces both the unread count and the list.
     * Here the count comes from the server value, not the list size.
     */
    override fun loadFriendApplications(completion: CompletionHandler?) {
        V2TIMManager.getFriendshipManager().getFriendApplicationList(object : V2TIMValueCallback<V2TIMFriendApplicationResult?> {
            override fun onSuccess(result: V2TIMFriendApplicationResult?) {
                _friendApplicationUnreadCount.value = result?.unreadCount ?: 0
                _friendApplicationList.value = convertToFriendApplicationList(result?.friendApplicationList ?: emptyList())
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Get friend application list failed")
            }
        })
    }

    override fun loadBlackList(completion: CompletionHandler?) {
        scope.launch {
            try {
                val map = getBlackListMap()
                _blackList.value = map.values.toList()
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Sends a two-way add request tagged with the source "Android". Success only means the request
     * was accepted, and no local list changes here.
     */
    override fun addFriend(userID: String, remark: String?, addWording: String?, completion: CompletionHandler?) {
        val friendInfo = V2TIMFriendAddApplication(userID)
        friendInfo.addWording = addWording
        friendInfo.addSource = "Android"
        friendInfo.friendRemark = remark
        friendInfo.addType = V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH
        V2TIMManager.getFriendshipManager().addFriend(friendInfo, object : V2TIMValueCallback<V2TIMFriendOperationResult?> {
            override fun onSuccess(result: V2TIMFriendOperationResult?) {
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "")
            }
        })
    }

    /**
     * The local removal and the FriendDeleted notification happen only after the SDK confirms the
     * deletion. The notification carries the C2C conversation ID, for example c2c_user42 for
     * user42.
     */
    override fun deleteFriend(userID: String, completion: CompletionHandler?) {
        scope.launch {
            try {
                deleteFromFriendList(userID)
                _friendList.value = _friendList.value.filter { it.userID != userID }
                NotificationCenter.post(
                    "FriendDeleted",
                    mapOf(
                        "userID" to userID,
                        "conversationID" to "c2c_$userID"
                    )
                )
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * Uses the application object carried by info, or else the cached one with the same userID. If
     * neither exists, it fails at once without calling the SDK. The accept type agrees to the
     * application and adds the applicant as a friend.
     */
    override fun acceptFriendApplication(info: FriendApplicationInfo, completion: CompletionHandler?) {
        val application = info.rawApplication ?: _friendApplicationList.value.find { it.userID == info.userID }?.rawApplication
        if (application == null) {
            completion?.onFailure(6017, "Friend application is invalid")
            return
        }
        V2TIMManager.getFriendshipManager().acceptFriendApplication(application, V2TIMFriendApplication.V2TIM_FRIEND_ACCEPT_AGREE_AND_ADD, object : V2TIMValueCallback<V2TIMFriendOperationResult?> {
            override fun onSuccess(result: V2TIMFriendOperationResult?) {
                completeFriendApplicationOperation(result, info, completion, "Accept friend application failed")
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Accept friend application failed")
            }
        })
    }

    /**
     * Same lookup as acceptFriendApplication. On success, completeFriendApplicationOperation
     * removes the application from the local list.
     */
    override fun refuseFriendApplication(info: FriendApplicationInfo, completion: CompletionHandler?) {
        val application = info.rawApplication ?: _friendApplicationList.value.find { it.userID == info.userID }?.rawApplication
        if (application == null) {
            completion?.onFailure(6017, "Friend application is invalid")
            return
        }
        V2TIMManager.getFriendshipManager().refuseFriendApplication(application, object : V2TIMValueCallback<V2TIMFriendOperationResult?> {
            override fun onSuccess(result: V2TIMFriendOperationResult?) {
                completeFriendApplicationOperation(result, info, completion, "Refuse friend application failed")
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Refuse friend application failed")
            }
        })
    }

    /**
     * The unread count is zeroed only after the server accepts the read mark; the application list
     * is kept.
     */
    override fun clearFriendApplicationUnreadCount(completion: CompletionHandler?) {
        V2TIMManager.getFriendshipManager().setFriendApplicationRead(object : V2TIMCallback {
            override fun onSuccess() {
                _friendApplicationUnreadCount.value = 0
                completion?.onSuccess()
            }

            override fun onError(code: Int, desc: String?) {
                completion?.onFailure(code, desc ?: "Clear friend application unread failed")
            }
        })
    }

    /**
     * Only the profile lookup is required, and its error goes to onFailure. Friend info, blacklist
     * and status are then fetched in turn inside runCatching. A failure in any of them yields an
     * empty map, so the contact is reported as not a friend, not blacklisted, or UNKNOWN. Users
     * found to be friends are also merged into the friend list.
     */
    override fun getContactInfo(userIDList: List<String>, completion: GetContactInfoCompletionHandler) {
        scope.launch {
            try {
                val results = getUserInfoList(userIDList)
                val validUserIDList = results.mapNotNull { it.userID }
                // Skipped when no profile came back with a userID, so no SDK call is made with an
                // empty list.
                val friendInfoMap = if (validUserIDList.isEmpty()) emptyMap() else runCatching { getFriendInfoResultMap(validUserIDList) }.getOrDefault(emptyMap())
                // Fetches the whole blacklist, with its retries, rather than only these users,
                // then checks membership by key.
                val blackListMap = runCatching { getBlackListMap() }.getOrDefault(emptyMap())
                val statusMap = if (validUserIDList.isEmpty()) emptyMap() else runCatching { getUserStatusMap(validUserIDList) }.getOrDefault(emptyMap())
                val contactInfoList = results.map { userInfo ->
                    val userID = userInfo.userID ?: ""
                    val friendInfo = friendInfoMap[userID]
                    // Relation type 3: both users have each other in their friend lists
                    val isFriend = friendInfo?.relation == 3
                    convertToContactInfo(userInfo).copy(
                        isFriend = isFriend,
                        friendRemark = friendInfo?.friendInfo?.friendRemark,
                        inBlacklist = blackListMap.containsKey(userID),
                        status = statusMap[userID] ?: ContactOnlineStatus.UNKNOWN
                    )
                }

                // Runs before the completion, so observers of the friend list already see these
                // users when the caller receives the result.
                mergeFriendsIntoFriendList(contactInfoList)
                completion.onSuccess(contactInfoList)
            } catch (e: ChatException) {
                completion.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /** Online status by user ID; statuses other than online and offline are left out. */
    private suspend fun getUserStatusMap(userIDList: List<String>): Map<String, ContactOnlineStatus> =
        suspendCancellableCoroutine { continuation ->
            V2TIMManager.getInstance().getUserStatus(userIDList, object : V2TIMValueCallback<List<V2TIMUserStatus>> {
                override fun onSuccess(statusList: List<V2TIMUserStatus>?) {
                    // If the SDK returns two statuses for one user, toMap keeps the last.
                    continuation.resume(statusList.orEmpty().mapNotNull { status ->
                        when (status.statusType) {
                            V2TIMUserStatus.V2TIM_USER_STATUS_ONLINE -> status.userID to ContactOnlineStatus.ONLINE
                            V2TIMUserStatus.V2TIM_USER_STATUS_OFFLINE -> status.userID to ContactOnlineStatus.OFFLINE
                            else -> null
                        }
                    }.toMap())
                }

                override fun onError(code: Int, desc: String?) {
                    continuation.resumeWithException(ChatException(code, desc ?: ""))
                }
            })
        }

    /**
     * Adds or refreshes users found to be friends. For an existing entry each non-null new field
     * wins and a null keeps the old value, so an old nickname "Ann" with a new null stays "Ann".
     * inBlacklist always comes from the new item, status keeps its old value, and new users are
     * appended with all their fields.
     */
    private fun mergeFriendsIntoFriendList(contactInfoList: List<ContactInfo>) {
        val friends = contactInfoList.filter { it.isFriend }
        if (friends.isEmpty()) return
        _friendList.update { current ->
            val newList = current.toMutableList()
            for (item in friends) {
                val index = newList.indexOfFirst { it.userID == item.userID }
                if (index >= 0) {
                    val old = newList[index]
                    newList[index] = old.copy(
                        avatarURL = item.avatarURL ?: old.avatarURL,
                        nickname = item.nickname ?: old.nickname,
                        aboutMe = item.aboutMe ?: old.aboutMe,
                        inBlacklist = item.inBlacklist,
                        friendRemark = item.friendRemark ?: old.friendRemark,
                    )
                } else {
                    newList.add(item)
                }
            }
            newList
        }
    }

    /**
     * After the server accepts the remark, only the matching friend entry is patched; a user not
     * in the list stays absent.
     */
    override fun setFriendRemark(userID: String, remark: String, completion: CompletionHandler?) {
        scope.launch {
            try {
                setFriendRemark(userID, remark)
                _friendList.update { current ->
                    current.map { if (it.userID == userID) it.copy(friendRemark = remark) else it }
                }
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    override fun addToBlacklist(userID: String, completion: CompletionHandler?) {
        scope.launch {
            try {
                addUserToBlacklist(userID)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    override fun removeFromBlacklist(userID: String, completion: CompletionHandler?) {
        scope.launch {
            try {
                removeUserFromBlacklist(userID)
                completion?.onSuccess()
            } catch (e: ChatException) {
                completion?.onFailure(e.errorCode, e.errorMessage)
            }
        }
    }

    /**
     * A null result counts as code 0, which is success. A non-zero resultCode is a failure even
     * though the SDK called onSuccess, and it is reported with resultInfo or the default message.
     * On success the entry for that userID is removed, and the unread count is left unchanged.
     */
    private fun completeFriendApplicationOperation(result: V2TIMFriendOperationResult?, info: FriendApplicationInfo, completion: CompletionHandler?, defaultMessage: String) {
        val resultCode = result?.resultCode ?: 0
        if (resultCode == 0) {
            _friendApplicationList.value = _friendApplicationList.value.filterNot { it.userID == info.userID }
            completion?.onSuccess()
        } else {
            completion?.onFailure(resultCode, result?.resultInfo ?: defaultMessage)
        }
    }
}
