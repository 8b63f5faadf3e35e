package io.trtc.tuikit.chat.uikit.components.contactlist.utils

/**
 * What is left of the relation after a contact leaves the block list.
 */
enum class UnblockedContactState { STILL_FRIEND, NOT_FRIEND }
