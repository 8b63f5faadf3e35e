package io.trtc.tuikit.atomicxcore.api.conversation

/** Whether a group mention names the user, everybody, or both. */
enum class GroupAtType(val value: Int) {
    AT_ME(1),
    AT_ALL(2),
    AT_ALL_AT_ME(3);

    companion object {
        /** Unknown codes give AT_ME. */
        @JvmStatic
        fun parse(value: Int): GroupAtType = entries.find { it.value == value } ?: AT_ME
    }
}
