package io.trtc.tuikit.atomicxcore.api.conversation

/** Conversation type, with the SDK's codes. */
enum class ConversationType(val value: Int) {
    UNKNOWN(0),
    C2C(1),
    GROUP(2);

    companion object {
        /** Unknown codes give UNKNOWN. */
        @JvmStatic
        fun parse(value: Int): ConversationType = entries.find { it.value == value } ?: UNKNOWN
    }
}
