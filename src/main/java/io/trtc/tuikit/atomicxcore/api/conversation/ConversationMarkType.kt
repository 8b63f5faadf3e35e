package io.trtc.tuikit.atomicxcore.api.conversation

/** Marks a conversation can carry, with the SDK's bit values. */
@Suppress("EnumEntryName")
enum class ConversationMarkType(val rawValue: Long) {
    star(0x1L),
    unread(0x2L),
    fold(0x4L),
    hide(0x8L);

    companion object {
        /** Values that are no known mark are skipped. */
        @JvmStatic
        fun parseList(values: List<Long>): List<ConversationMarkType> =
            values.mapNotNull { v -> entries.find { it.rawValue == v } }
    }
}
