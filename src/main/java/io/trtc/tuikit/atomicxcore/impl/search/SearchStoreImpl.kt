/*
 * Runs keyword searches over friends, groups, group members and local messages through the IM SDK
 * managers, and publishes the results as read-only state flows. search() validates its input,
 * clears the state of each requested type, then launches one parallel task per type and reports
 * success if any task succeeded. Friend, group and group-member searches return everything in one
 * call. Message search pages with a cursor, and searchMore() fetches further message pages using
 * the keywords and option kept from the latest search(). Message page requests run one after
 * another, and a generation counter drops results from a superseded query.
 */
package io.trtc.tuikit.atomicxcore.impl.search

import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMElem
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendInfoResult
import com.tencent.imsdk.v2.V2TIMFriendSearchParam
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo
import com.tencent.imsdk.v2.V2TIMGroupMemberSearchParam
import com.tencent.imsdk.v2.V2TIMGroupSearchParam
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessageSearchParam
import com.tencent.imsdk.v2.V2TIMMessageSearchResult
import com.tencent.imsdk.v2.V2TIMMessageSearchResultItem
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.search.FriendSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.GroupSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.MessageSearchResultItem
import io.trtc.tuikit.atomicxcore.api.search.SearchOption
import io.trtc.tuikit.atomicxcore.api.search.SearchState
import io.trtc.tuikit.atomicxcore.api.search.SearchStore
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import io.trtc.tuikit.atomicxcore.impl.common.AtomicMetrics
import io.trtc.tuikit.atomicxcore.impl.common.ChatException
import io.trtc.tuikit.atomicxcore.impl.common.ChatUtil
import io.trtc.tuikit.atomicxcore.impl.common.DataReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * One instance holds the latest results for every search type. A new search() clears and refills
 * only the types in its scope, so results of other types stay from earlier searches.
 */
class SearchStoreImpl : SearchStore() {

    /**
     * SupervisorJob keeps the scope alive when one launched search fails. Coroutines here resume
     * on the main dispatcher, including after each suspended SDK call.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Saved by search() after validation so that searchMore() can request the next message page
     * with the same keywords and filters.
     */
    internal var currentKeywordList: List<String> = emptyList()
    internal var currentOption: SearchOption = SearchOption()

    /**
     * Holds the next message page index as text. An empty string parses to no number and is read
     * as page 0, which is how resetSearchData starts a new query from the first page.
     */
    private var messageSearchCursor: String = ""

    /**
     * Bumped each time message results are reset, so a page request from an older query is dropped.
     * Page requests run one after another by waiting on the job of the previous request.
     */
    private var messageSearchGeneration: Int = 0
    /**
     * Set by each call to searchMessagesAsync to its own calling coroutine's Job. The next call
     * joins it before reading the cursor, so two requests never use the same page index.
     */
    private var lastMessageSearchJob: Job? = null

    /**
     * Each search type has a list, a total count and a has-more flag. They are written only inside
     * this class and exposed read-only through state. The has-more flags start true until a search
     * sets them.
     */
    private val _userList = MutableStateFlow<List<UserProfile>>(emptyList())
    private val _userTotalCount = MutableStateFlow(0)
    private val _hasMoreUsers = MutableStateFlow(true)
    private val _friendList = MutableStateFlow<List<FriendSearchInfo>>(emptyList())
    private val _friendTotalCount = MutableStateFlow(0)
    private val _hasMoreFriends = MutableStateFlow(true)
    private val _groupList = MutableStateFlow<List<GroupSearchInfo>>(emptyList())
    private val _groupTotalCount = MutableStateFlow(0)
    private val _hasMoreGroups = MutableStateFlow(true)
    /**
     * Keyed by group ID, with the matching members of that group as the value.
     */
    private val _groupMemberList = MutableStateFlow<Map<String, List<GroupMember>>>(emptyMap())
    private val _groupMemberTotalCount = MutableStateFlow(0)
    private val _hasMoreGroupMembers = MutableStateFlow(true)
    private val _messageResults = MutableStateFlow<List<MessageSearchResultItem>>(emptyList())
    private val _messageResultTotalCount = MutableStateFlow(0)
    private val _hasMoreMessageResults = MutableStateFlow(true)

    override val state = SearchState(
        userList = _userList.asStateFlow(),
        userTotalCount = _userTotalCount.asStateFlow(),
        hasMoreUsers = _hasMoreUsers.asStateFlow(),
        friendList = _friendList.asStateFlow(),
        friendTotalCount = _friendTotalCount.asStateFlow(),
        hasMoreFriends = _hasMoreFriends.asStateFlow(),
        groupList = _groupList.asStateFlow(),
        groupTotalCount = _groupTotalCount.asStateFlow(),
        hasMoreGroups = _hasMoreGroups.asStateFlow(),
        groupMemberList = _groupMemberList.asStateFlow(),
        groupMemberTotalCount = _groupMemberTotalCount.asStateFlow(),
        hasMoreGroupMembers = _hasMoreGroupMembers.asStateFlow(),
        messageResults = _messageResults.asStateFlow(),
        messageResultTotalCount = _messageResultTotalCount.asStateFlow(),
        hasMoreMessageResults = _hasMoreMessageResults.asStateFlow(),
    )

    /**
     * Returns null when the friend has a null or empty userID, so the mapNotNull in
     * searchFriendsAsync drops such entries. The add time is widened to Long.
     */
    private fun convertToFriendSearchInfo(friendInfo: V2TIMFriendInfo): FriendSearchInfo? {
        val userID = friendInfo.userID?.takeIf { it.isNotEmpty() } ?: return null
        return FriendSearchInfo(
            userID = userID,
            friendRemark = friendInfo.friendRemark,
            friendAddTime = friendInfo.friendAddTime.toLong(),
            friendCustomInfo = friendInfo.friendCustomInfo,
            userProfile = friendInfo.userProfile?.let { ChatUtil.convertToUserFullProfile(it) }
        )
    }

    /**
     * Returns null for a null or empty groupID. A null SDK group type is passed to GroupType.parse
     * as an empty string. Introduction becomes notice, groupAddOpt the join option and
     * groupApproveOpt the invite option.
     */
    private fun convertToGroupSearchInfo(groupInfo: V2TIMGroupInfo): GroupSearchInfo? {
        val groupID = groupInfo.groupID?.takeIf { it.isNotEmpty() } ?: return null
        return GroupSearchInfo(
            groupID = groupID,
            groupType = GroupType.parse(groupInfo.groupType ?: ""),
            groupName = groupInfo.groupName,
            memberCount = groupInfo.memberCount,
            avatarURL = groupInfo.faceUrl,
            notice = groupInfo.introduction,
            joinOption = GroupJoinOption.parse(groupInfo.groupAddOpt),
            inviteOption = GroupInviteOption.parse(groupInfo.groupApproveOpt)
        )
    }

    /**
     * Leaves the show name empty and the avatar null. fetchConversationInfoForMessageResults fills
     * them in later. A null conversation ID becomes an empty string, which that method filters
     * out, so such items keep the placeholders.
     */
    private fun convertToMessageSearchResultItem(
        resultItem: V2TIMMessageSearchResultItem
    ): MessageSearchResultItem {
        val conversationID = resultItem.conversationID ?: ""
        return MessageSearchResultItem(
            conversationID = conversationID,
            conversationShowName = "",
            conversationAvatarURL = null,
            messageCount = resultItem.messageCount,
            messageList = resultItem.messageList?.map { ChatUtil.convertToUIMessage(it) } ?: emptyList()
        )
    }

    /**
     * Translates the public message types into SDK element type constants for the message type
     * filter. AUDIO maps to the SDK's sound type and TIPS to group tips. Any other type maps to
     * the NONE element type.
     */
    private fun convertToV2TIMElemType(messageType: MessageType): Int {
        return when (messageType) {
            MessageType.TEXT -> V2TIMElem.V2TIM_ELEM_TYPE_TEXT
            MessageType.IMAGE -> V2TIMElem.V2TIM_ELEM_TYPE_IMAGE
            MessageType.VIDEO -> V2TIMElem.V2TIM_ELEM_TYPE_VIDEO
            MessageType.AUDIO -> V2TIMElem.V2TIM_ELEM_TYPE_SOUND
            MessageType.FILE -> V2TIMElem.V2TIM_ELEM_TYPE_FILE
            MessageType.FACE -> V2TIMElem.V2TIM_ELEM_TYPE_FACE
            MessageType.TIPS -> V2TIMElem.V2TIM_ELEM_TYPE_GROUP_TIPS
            MessageType.CUSTOM -> V2TIMElem.V2TIM_ELEM_TYPE_CUSTOM
            else -> V2TIMElem.V2TIM_ELEM_TYPE_NONE
        }
    }

    /**
     * Looks up name and avatar for the conversations behind a page of message results in a single
     * batched SDK call. It never throws: on SDK error it resumes with the input list unchanged.
     */
    private suspend fun fetchConversationInfoForMessageResults(
        messageResults: List<MessageSearchResultItem>
    ): List<MessageSearchResultItem> {
        // Returns early so no SDK request is made for an empty page or for a page whose
        // conversation IDs are all empty.
        if (messageResults.isEmpty()) return messageResults
        // Duplicates are removed so each conversation is requested once. For example, three items
        // from conversations A, A and B produce the request list [A, B].
        val conversationIDs = messageResults
            .map { it.conversationID }
            .filter { it.isNotEmpty() }
            .distinct()
        if (conversationIDs.isEmpty()) return messageResults
        return suspendCoroutine { continuation ->
            V2TIMManager.getConversationManager().getConversationList(
                conversationIDs,
                object : V2TIMValueCallback<List<V2TIMConversation>> {
                    override fun onSuccess(conversations: List<V2TIMConversation>?) {
                        // A conversation with a null ID is keyed under an empty string. No item is
                        // looked up under that key, because empty IDs were never requested.
                        val conversationMap = conversations?.associateBy {
                            it.conversationID ?: ""
                        } ?: emptyMap()
                        // Matched items get the conversation's show name and avatar, with null
                        // values replaced by empty strings. Items with no matching conversation
                        // are kept as they were, with an empty name and a null avatar.
                        val updatedResults = messageResults.map { item ->
                            conversationMap[item.conversationID]?.let { conversation ->
                                item.copy(
                                    conversationShowName = conversation.showName ?: "",
                                    conversationAvatarURL = conversation.faceUrl ?: ""
                                )
                            } ?: item
                        }
                        continuation.resume(updatedResults)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resume(messageResults)
                    }
                }
            )
        }
    }

    /**
     * Clears only the types listed in the scope, before the new tasks start. Friend, group and
     * group-member flags are set to no-more because those searches fetch everything in one
     * request.
     */
    private fun resetSearchData(searchScope: List<SearchType>) {
        searchScope.forEach { type ->
            when (type) {
                SearchType.FRIEND -> {
                    _friendList.value = emptyList()
                    _friendTotalCount.value = 0
                    _hasMoreFriends.value = false
                }
                SearchType.GROUP -> {
                    _groupList.value = emptyList()
                    _groupTotalCount.value = 0
                    _hasMoreGroups.value = false
                }
                SearchType.GROUP_MEMBER -> {
                    _groupMemberList.value = emptyMap()
                    _groupMemberTotalCount.value = 0
                    _hasMoreGroupMembers.value = false
                }
                SearchType.MESSAGE -> {
                    // Incrementing the generation makes any message request still in flight for
                    // the old query discard its result at its next generation check.
                    messageSearchGeneration++
                    messageSearchCursor = ""
                    _messageResults.value = emptyList()
                    _messageResultTotalCount.value = 0
                    // Set to true so searchMore() is allowed to request pages of the new query.
                    // The cursor was reset to empty above, which is read as page 0.
                    _hasMoreMessageResults.value = true
                }
                else -> {}
            }
        }
    }

    /**
     * Suspends until the SDK callback fires, turning the callback into a return value or a thrown
     * ChatException. Keywords are matched against user ID, nickname and remark.
     */
    internal suspend fun searchFriendsAsync(keywordList: List<String>) {
        suspendCoroutine<Unit> { continuation ->
            val param = V2TIMFriendSearchParam().apply {
                setKeywordList(keywordList)
                setSearchUserID(true)
                setSearchNickName(true)
                setSearchRemark(true)
            }
            V2TIMManager.getFriendshipManager().searchFriends(
                param,
                object : V2TIMValueCallback<List<V2TIMFriendInfoResult>> {
                    override fun onSuccess(resultList: List<V2TIMFriendInfoResult>?) {
                        // The total count is the size of the converted list, after entries without
                        // a userID are dropped. It is not the raw SDK result count.
                        val filtered = resultList?.mapNotNull { result ->
                            result.friendInfo?.let { convertToFriendSearchInfo(it) }
                        } ?: emptyList()
                        _friendList.value = filtered
                        _friendTotalCount.value = filtered.size
                        _hasMoreFriends.value = false
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(
                            ChatException(code, desc ?: "Friend search failed")
                        )
                    }
                }
            )
        }
    }

    /**
     * Same callback bridge as the friend search. Results are stored per group, and the total is
     * summed over all groups.
     */
    internal suspend fun searchGroupMembersAsync(keywordList: List<String>, option: SearchOption) {
        suspendCoroutine<Unit> { continuation ->
            val param = V2TIMGroupMemberSearchParam().apply {
                setKeywordList(keywordList)

                // 设置群ID列表过滤（如果有）
                option.groupMemberFilter?.groupIDList?.takeIf { it.isNotEmpty() }?.let {
                    setGroupIDList(it)
                }

                // 搜索范围：成员ID、昵称、备注、群内名片
                setSearchMemberUserID(true)
                setSearchMemberNickName(true)
                setSearchMemberRemark(true)
                setSearchMemberNameCard(true)
            }

            V2TIMManager.getGroupManager().searchGroupMembers(
                param,
                object : V2TIMValueCallback<HashMap<String, List<V2TIMGroupMemberFullInfo>>> {
                    override fun onSuccess(memberListMap: HashMap<String, List<V2TIMGroupMemberFullInfo>>?) {
                        val resultMap = mutableMapOf<String, List<GroupMember>>()
                        var totalCount = 0

                        // Entries with an empty group ID are skipped. Members for which the
                        // conversion yields null are dropped. For example, group A with 3
                        // converted members and group B with 2 give a total count of 5.
                        memberListMap?.forEach { (groupID, members) ->
                            if (groupID.isNotEmpty()) {
                                val groupMembers = members.mapNotNull { info ->
                                    ChatUtil.convertToGroupMember(info)
                                }
                                resultMap[groupID] = groupMembers
                                totalCount += groupMembers.size
                            }
                        }

                        _groupMemberList.value = resultMap
                        _groupMemberTotalCount.value = totalCount
                        _hasMoreGroupMembers.value = false
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(
                            ChatException(code, desc ?: "Group member search failed")
                        )
                    }
                }
            )
        }
    }

    /**
     * Matches keywords against group ID and group name. The list is replaced with the converted
     * groups, dropping any group without an ID. The count is the size of that filtered list.
     */
    internal suspend fun searchGroupsAsync(keywordList: List<String>) {
        suspendCoroutine<Unit> { continuation ->
            val param = V2TIMGroupSearchParam().apply {
                setKeywordList(keywordList)
                setSearchGroupID(true)
                setSearchGroupName(true)
            }
            V2TIMManager.getGroupManager().searchGroups(
                param,
                object : V2TIMValueCallback<List<V2TIMGroupInfo>> {
                    override fun onSuccess(groupInfoList: List<V2TIMGroupInfo>?) {
                        val filtered = groupInfoList?.mapNotNull { convertToGroupSearchInfo(it) } ?: emptyList()
                        _groupList.value = filtered
                        _groupTotalCount.value = filtered.size
                        _hasMoreGroups.value = false
                        continuation.resume(Unit)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(
                            ChatException(code, desc ?: "Group search failed")
                        )
                    }
                }
            )
        }
    }

    /**
     * Fetches one page of local message results and either replaces the list or adds to it,
     * depending on the page. It must be called from a coroutine with a Job, so that later calls
     * can wait on it.
     */
    internal suspend fun searchMessagesAsync(keywordList: List<String>, option: SearchOption) {
        // The generation is captured before waiting on the previous request. If a reset happens
        // meanwhile, the comparison below ends this call without a request.
        val generation = messageSearchGeneration
        val previousJob = lastMessageSearchJob
        lastMessageSearchJob = coroutineContext[Job]
        // Waits for the previous page request so this one reads the cursor only after that request
        // has advanced it.
        previousJob?.join()
        if (generation != messageSearchGeneration) return
        val param = V2TIMMessageSearchParam().apply {
            setKeywordList(keywordList)
            setKeywordListMatchType(option.keywordListMatchMode.value)

            // The filter fields are applied only when a message filter is given. The conversation
            // ID, sender list and type list are each set only when non-null.
            option.messageFilter?.let { filter ->
                filter.conversationID?.let { setConversationID(it) }
                setSearchTimePosition(filter.searchTimePosition)
                setSearchTimePeriod(filter.searchTimePeriod)
                filter.senderUserIDList?.let { setSenderUserIDList(it) }
                filter.messageTypeList?.let { setMessageTypeList(it.map { type -> convertToV2TIMElemType(type) }) }
            }
        }

        // True only when the filter names a non-empty conversation. In that case the results hold
        // a single conversation, and later pages are merged into its item.
        val searchInConversation = !option.messageFilter?.conversationID.isNullOrEmpty()
        val currentCursor = messageSearchCursor.toIntOrNull() ?: 0
        param.pageIndex = currentCursor
        param.pageSize = option.pageSize

        // The SDK's success value may be null. That case is handled below rather than treated as
        // an error.
        val result = suspendCoroutine<V2TIMMessageSearchResult?> { continuation ->
            V2TIMManager.getMessageManager().searchLocalMessages(
                param,
                object : V2TIMValueCallback<V2TIMMessageSearchResult> {
                    override fun onSuccess(result: V2TIMMessageSearchResult?) {
                        continuation.resume(result)
                    }

                    override fun onError(code: Int, desc: String?) {
                        continuation.resumeWithException(
                            ChatException(code, desc ?: "Message search failed")
                        )
                    }
                }
            )
        }

        // Re-checked after the SDK call, because search() may have reset message results while the
        // request was running.
        if (generation != messageSearchGeneration) return
        // A null result clears the list and marks that no further pages exist, so searchMore()
        // stops requesting.
        if (result == null) {
            _messageResults.value = emptyList()
            _messageResultTotalCount.value = 0
            _hasMoreMessageResults.value = false
            return
        }

        val isFirstPage = currentCursor == 0
        val convertedItems = result.messageSearchResultItems?.map {
            convertToMessageSearchResultItem(it)
        } ?: emptyList()

        val totalCount = result.totalCount
        // This is a ceiling division. For example, totalCount 25 with pageSize 10 gives 3 pages.
        // Cursor 0 gives hasMore (1 < 3) true, and cursor 2 gives (3 < 3) false. A totalCount of 0
        // gives 0 pages and hasMore false.
        val pageCount = if (totalCount % option.pageSize == 0) {
            totalCount / option.pageSize
        } else {
            totalCount / option.pageSize + 1
        }
        val hasMore = currentCursor + 1 < pageCount
        // The cursor always advances by one. searchMore() checks the has-more flag before it asks
        // for another page.
        messageSearchCursor = "${currentCursor + 1}"

        // Conversation info is looked up for the first page and for every cross-conversation page.
        // Later single-conversation pages skip it, because the merged item keeps the first page's
        // name and avatar.
        val updatedResults = if (isFirstPage || !searchInConversation) {
            fetchConversationInfoForMessageResults(convertedItems)
        } else {
            convertedItems
        }

        // This is the third generation check, after the suspending conversation lookup. It keeps a
        // stale page from overwriting the new query's results.
        if (generation != messageSearchGeneration) return
        updateMessageResults(isFirstPage, searchInConversation, updatedResults, totalCount, hasMore)
    }

    /**
     * Merges one page into the message state. The first page replaces the list. A later page
     * either extends the one conversation item or adds new items to the end.
     */
    private fun updateMessageResults(
        isFirstPage: Boolean,
        searchInConversation: Boolean,
        items: List<MessageSearchResultItem>,
        totalCount: Int,
        hasMore: Boolean
    ) {
        if (isFirstPage) {
            _messageResults.value = items
        } else if (searchInConversation) {
            // Nothing is merged when either side is empty, but the total count and has-more flag
            // below are still updated.
            if (_messageResults.value.isNotEmpty() && items.isNotEmpty()) {
                // In the single-conversation case the list holds exactly one item.
                val existingItem = _messageResults.value.first()
                val nextItem = items.first()
                // For example, an existing item with 20 messages and a next page with 5 gives one
                // item with messageCount 25. Its message list is the old list followed by the new
                // one.
                val combinedItem = MessageSearchResultItem(
                    conversationID = existingItem.conversationID,
                    conversationShowName = existingItem.conversationShowName,
                    conversationAvatarURL = existingItem.conversationAvatarURL,
                    messageCount = existingItem.messageCount + nextItem.messageCount,
                    messageList = existingItem.messageList + nextItem.messageList
                )
                _messageResults.value = listOf(combinedItem)
            }
        } else {
            _messageResults.value = _messageResults.value + items
        }
        _messageResultTotalCount.value = totalCount
        _hasMoreMessageResults.value = hasMore
    }

    override fun search(keywordList: List<String>, option: SearchOption, completion: CompletionHandler?) {
        // Reported before validation, so rejected calls are counted too.
        DataReport.reportAtomicMetrics(AtomicMetrics.SEARCH)
        // The three checks run in order, and each fails through the completion without changing
        // any state. With a null completion, a rejected call does nothing visible.
        if (keywordList.isEmpty()) {
            completion?.onFailure(6017, "Keyword list cannot be empty")
            return
        }

        if (option.searchScope.isEmpty()) {
            completion?.onFailure(6017, "Search scope cannot be empty")
            return
        }

        if (option.pageSize <= 0) {
            completion?.onFailure(6017, "Page size must be greater than 0")
            return
        }

        // Stored before any task starts, so a searchMore() issued right after this call uses the
        // new keywords.
        currentKeywordList = keywordList
        currentOption = option

        // Called synchronously before launching, so observers see cleared lists at once. The
        // message generation is also bumped before any new message task reads it.
        resetSearchData(option.searchScope)

        coroutineScope.launch {
            // Each type runs in its own async. runCatching turns a thrown ChatException into a
            // Result, so one failing type does not cancel the others. A scope type without a
            // branch yields a successful Unit result.
            val searchTasks = option.searchScope.map { type ->
                async {
                    runCatching {
                        when (type) {
                            SearchType.FRIEND -> searchFriendsAsync(keywordList)
                            SearchType.GROUP -> searchGroupsAsync(keywordList)
                            SearchType.GROUP_MEMBER -> searchGroupMembersAsync(keywordList, option)
                            SearchType.MESSAGE -> searchMessagesAsync(keywordList, option)
                            else -> Unit
                        }
                    }
                }
            }

            val results = searchTasks.awaitAll()

            // Succeeds as soon as any of the search types succeeded
            if (results.any { it.isSuccess }) {
                completion?.onSuccess()
            } else {
                // When every type failed, the first failure in scope order supplies the code and
                // message. If it is not a ChatException, the code falls back to -1 and the message
                // to a generic text.
                val firstFailure = results.firstOrNull { it.isFailure }
                val chatException = firstFailure?.exceptionOrNull() as? ChatException
                completion?.onFailure(
                    chatException?.errorCode ?: -1,
                    chatException?.message ?: "Search failed"
                )
            }
        }
    }

    /**
     * Uses the keywords and option stored by the latest search(). Only message search pages. The
     * other types fail the completion through the ChatException thrown in their branch.
     */
    override fun searchMore(searchType: SearchType, completion: CompletionHandler?) {
        coroutineScope.launch {
            runCatching {
                when (searchType) {
                    SearchType.FRIEND -> throw ChatException(
                        6017,
                        "Friend search does not support pagination"
                    )
                    SearchType.GROUP -> throw ChatException(
                        6017,
                        "Group search does not support pagination"
                    )
                    SearchType.GROUP_MEMBER -> throw ChatException(
                        6017,
                        "Group member search does not support pagination"
                    )
                    SearchType.MESSAGE -> {
                        // When no further pages are known, no request is made and the completion
                        // still reports success.
                        if (_hasMoreMessageResults.value) {
                            searchMessagesAsync(currentKeywordList, currentOption)
                        }
                    }
                    else -> Unit
                }
            }.onSuccess {
                completion?.onSuccess()
            }.onFailure { error ->
                val chatException = error as? ChatException
                    ?: ChatException(6017, "Search more failed")
                // Errors that are not ChatException are reported with code 6017 and a generic
                // message.
                completion?.onFailure(
                    chatException.errorCode,
                    chatException.message ?: "Search more failed"
                )
            }
        }
    }
}
