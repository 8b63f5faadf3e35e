package io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel

import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus

/**
 * Folds history pages into the live snapshot without letting stale history resurrect
 * deleted messages.
 *
 * History and live snapshots are separately ordered; final order is imposed here. Messages
 * that disappear from the live snapshot are remembered as deleted. REVOKED state is
 * authoritative and replaces the same history row.
 */
internal class LiveHistoryMerger {
    private var previousLiveIds = emptySet<String>()
    private val deletedIds = mutableSetOf<String>()
    private val recalled = mutableMapOf<String, MessageInfo>()

    private val chronologicalOrder = compareBy<MessageInfo>(
        // Messages without a positive timestamp or sequence sort last.
        { it.timestamp?.takeIf { timestamp -> timestamp > 0L } ?: Long.MAX_VALUE },
        { it.sequence?.takeIf { sequence -> sequence > 0L } ?: Long.MAX_VALUE },
    )

    fun merge(
        history: List<MessageInfo>,
        live: List<MessageInfo>,
        atLatest: Boolean,
    ): List<MessageInfo> {
        val liveIds = live.mapNotNullTo(mutableSetOf()) { it.msgID.takeIf(String::isNotBlank) }
        // An id in the previous live snapshot but absent now counts as deleted. deletedIds is
        // never cleared, so later history pages keep excluding it.
        deletedIds += previousLiveIds - liveIds
        previousLiveIds = liveIds

        // History is scanned before live, so a live REVOKED row overrides a history one with the
        // same id.
        history.asSequence().plus(live.asSequence()).forEach { message ->
            when (message.status) {
                MessageStatus.DELETED -> deletedIds += message.msgID
                MessageStatus.REVOKED -> recalled[message.msgID] = message
                else -> Unit
            }
        }

        // Keeps history order; a duplicate id keeps its first position but takes the later value.
        val merged = linkedMapOf<String, MessageInfo>()
        history.forEach { message ->
            val id = message.msgID
            if (id.isNotBlank() && id !in deletedIds) {
                merged[id] = recalled[id] ?: message
            }
        }
        // Pages away from the latest hold history only.
        if (!atLatest) {
            return merged.values.toList()
        }

        // Rows with a null or zero timestamp are skipped; if none is dated, no live message is
        // dropped as too old.
        val firstPersisted = history.firstOrNull { (it.timestamp ?: 0L) > 0L }
        var includedLiveMessage = false
        live.forEach { message ->
            val id = message.msgID
            if (id.isBlank() || id in deletedIds || id in merged) {
                return@forEach
            }
            // Outgoing messages that are still being sent are not merged from live.
            if (message.isSentBySelf && message.status in pendingSendStates) {
                return@forEach
            }
            // Live messages older than the first dated history row lie outside the loaded page.
            if (
                firstPersisted != null &&
                chronologicalOrder.compare(message, firstPersisted) < 0
            ) {
                return@forEach
            }
            merged[id] = recalled[id] ?: message
            includedLiveMessage = true
        }
        val values = merged.values
        // Sorting only after adding live rows leaves pure history order untouched.
        return if (includedLiveMessage) values.sortedWith(chronologicalOrder) else values.toList()
    }

    private companion object {
        /** Send states of outgoing messages that have not been delivered yet. */
        val pendingSendStates = setOf(
            MessageStatus.INIT,
            MessageStatus.SENDING,
            MessageStatus.SEND_FAIL,
        )
    }
}
