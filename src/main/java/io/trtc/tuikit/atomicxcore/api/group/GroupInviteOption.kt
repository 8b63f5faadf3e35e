package io.trtc.tuikit.atomicxcore.api.group

/** Whether members may invite others: not at all, on approval, or freely. */
enum class GroupInviteOption(val value: Int) {
    FORBID(0),
    AUTH(1),
    ANY(2);

    companion object {
        /** Unknown codes give ANY. */
        @JvmStatic
        fun parse(value: Int): GroupInviteOption = entries.find { it.value == value } ?: ANY
    }
}
