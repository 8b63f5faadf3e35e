package io.trtc.tuikit.atomicxcore.api.live

/**
 * A user's role in a live room.
 */
enum class Role(val value: Int) {
    GENERAL_USER(0),
    OWNER(1),
    ADMIN(2);

    companion object {
        /** An unknown number gives GENERAL_USER. */
        @JvmStatic
        fun parse(value: Int): Role = entries.firstOrNull { it.value == value } ?: GENERAL_USER
    }
}
