/*
 * Asks MessageListAuxiliaryTextRefreshPolicy which IDs changed between the previous set in the
 * shared reference and the incoming set, then has the view refresh only those messages.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import kotlin.jvm.internal.Ref

internal class AuxiliaryTextCollector(
    private val previousProcessingAuxiliaryTextMessageIds: Ref.ObjectRef<Set<String>>,
    private val view: MessageListView,
) : suspend (Set<String>) -> Unit {
    override suspend fun invoke(value: Set<String>) {
        val changedMessageIds = MessageListAuxiliaryTextRefreshPolicy.changedMessageIds(
            previousProcessingAuxiliaryTextMessageIds.element,
            value,
        )
        // Stored before refreshing so the next emission is compared against this set.
        previousProcessingAuxiliaryTextMessageIds.element = value
        view.postRefreshMessages(changedMessageIds)
    }
}
