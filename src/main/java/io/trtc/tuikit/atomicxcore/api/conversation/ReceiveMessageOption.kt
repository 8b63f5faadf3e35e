package io.trtc.tuikit.atomicxcore.api.conversation

/** How new messages of a conversation arrive: normally, not at all, or without notification. */
enum class ReceiveMessageOption(val value: Int) {
    RECEIVE(0),
    NOT_RECEIVE(1),
    NOT_NOTIFY(2),
    NOT_NOTIFY_EXCEPT_MENTION(3);

    companion object {
        /** Unknown codes give RECEIVE. */
        @JvmStatic
        fun parse(value: Int): ReceiveMessageOption = entries.find { it.value == value } ?: RECEIVE
    }
}
