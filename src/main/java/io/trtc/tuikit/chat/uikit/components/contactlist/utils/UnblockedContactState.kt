package io.trtc.tuikit.chat.uikit.components.contactlist.utils

/**
 * Where a contact stands once taken off the blacklist.
 */
enum class UnblockedContactState {
    /** Still a friend: nothing more to do. */
    STILL_FRIEND,

    /** No longer a friend: the user may add them again. */
    NOT_FRIEND,
}
