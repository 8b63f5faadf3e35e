package io.trtc.tuikit.atomicxcore.api.login

/** Who may add the user as a friend. */
enum class AllowType(val value: Int) {
    ALLOW_ANY(0),
    NEED_CONFIRM(1),
    DENY_ANY(2);

    companion object {
        /** Unknown codes give ALLOW_ANY. */
        @JvmStatic
        fun parse(value: Int): AllowType = entries.find { it.value == value } ?: ALLOW_ANY
    }
}
