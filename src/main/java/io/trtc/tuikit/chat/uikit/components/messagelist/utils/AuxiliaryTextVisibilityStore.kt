/*
 * Keeps the hidden message IDs as an immutable set inside a StateFlow, so each hide or show
 * publishes a new set to collectors of hiddenMessageIds.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** IDs of messages whose voice-to-text or translation text the user has hidden. */
class AuxiliaryTextVisibilityStore {
    private val _hiddenMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val hiddenMessageIds: StateFlow<Set<String>> = _hiddenMessageIds

    fun isHidden(messageID: String): Boolean = messageID in _hiddenMessageIds.value

    fun hide(messageID: String) {
        // Hiding an ID that is already hidden, or showing one that isn't, yields an equal set,
        // which StateFlow does not emit again.
        _hiddenMessageIds.value = _hiddenMessageIds.value + messageID
    }

    fun show(messageID: String) {
        _hiddenMessageIds.value = _hiddenMessageIds.value - messageID
    }
}
