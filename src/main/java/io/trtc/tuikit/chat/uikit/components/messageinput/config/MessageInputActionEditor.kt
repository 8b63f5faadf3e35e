/*
 * Keeps a mutable copy of an action list so callers can add, insert, update or remove entries by
 * type, then build() returns a read-only snapshot. The source list is never written to. The adding
 * methods skip an action when containsType reports its type is already present.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.config

/**
 * Editor helper to safely mutate List inside a `config` bundle and write it back.
 */
class MessageInputActionEditor internal constructor(
    private val source: List<MessageInputAction>,
) {
    private val actions = source.toMutableList()

    /**
     * Behaves exactly like add.
     */
    fun plus(action: MessageInputAction) {
        if (!actions.containsType(action.type)) {
            actions.add(action)
        }
    }

    fun add(action: MessageInputAction) {
        if (!actions.containsType(action.type)) {
            actions.add(action)
        }
    }

    fun insert(index: Int, action: MessageInputAction) {
        if (!actions.containsType(action.type)) {
            // The index must lie in 0..size, or the list throws.
            actions.add(index, action)
        }
    }

    fun update(type: MessageInputActionType, transform: (MessageInputAction) -> MessageInputAction) {
        // Only the first action with this type is transformed.
        val index = actions.indexOfFirst { it.type == type }
        if (index >= 0) {
            actions[index] = transform(actions[index])
        }
    }

    fun remove(type: MessageInputActionType) {
        // Removes every action with this type, including duplicates copied from source.
        actions.removeAll { it.type == type }
    }

    fun contains(type: MessageInputActionType): Boolean = actions.containsType(type)

    @PublishedApi
    internal fun build(): List<MessageInputAction> = actions.toList()
}
