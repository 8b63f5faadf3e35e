package io.trtc.tuikit.atomicxcore.api.group

/** Who may join a group: nobody, on approval, or anyone. */
enum class GroupJoinOption(val value: Int) {
    FORBID(0),
    AUTH(1),
    ANY(2);

    companion object {
        /** Unknown codes give ANY. */
        @JvmStatic
        fun parse(value: Int): GroupJoinOption = entries.find { it.value == value } ?: ANY
    }
}
