package io.trtc.tuikit.atomicxcore.api.search

import io.trtc.tuikit.atomicxcore.api.message.MessageType

/** What to search and how: the kinds of result, page size, keyword matching and filters. */
data class SearchOption(
    val searchScope: List<SearchType> = SearchType.entries.toList(),
    val pageSize: Int = 20,
    val keywordListMatchMode: KeywordListMatchMode = KeywordListMatchMode.OR,
    val messageFilter: MessageFilter? = null,
    val groupMemberFilter: GroupMemberFilter? = null
) {
    /** Whether any keyword or all keywords must match. */
    enum class KeywordListMatchMode(val value: Int) {
        OR(0),
        AND(1)
    }

    /**
     * Limits message results to a conversation, types, senders and a time span
     * (searchTimePosition: start in seconds, 0 for now; searchTimePeriod: seconds back, 0 for all).
     */
    data class MessageFilter(
        val conversationID: String? = null,
        val messageTypeList: List<MessageType>? = null,
        val senderUserIDList: List<String>? = null,
        val searchTimePosition: Long = 0,
        val searchTimePeriod: Long = 0
    )

    /** Limits member results to the given groups. */
    data class GroupMemberFilter(val groupIDList: List<String>? = null)
}
