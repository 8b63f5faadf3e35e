package io.trtc.tuikit.chat.uikit.components.config

/**
 * App-wide feature switches of the chat kit.
 */
object AppBuilderConfig {
    /** Messages are sent asking for read receipts. */
    @JvmStatic
    var enableReadReceipt: Boolean = false
}
