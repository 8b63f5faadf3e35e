package io.trtc.tuikit.atomicxcore.api.contact

/** Direction of a friend application: received, sent, or both. */
enum class FriendApplicationType(val value: Int) {
    COME_IN(1),
    SEND_OUT(2),
    BOTH(3);

    companion object {
        /** Unknown codes give COME_IN. */
        @JvmStatic
        fun parse(value: Int): FriendApplicationType = entries.find { it.value == value } ?: COME_IN
    }
}
