package io.trtc.tuikit.atomicxcore.api.group

/** A member's role, with the SDK's role codes. */
enum class GroupMemberRole(val value: Int) {
    MEMBER(200),
    ADMIN(300),
    OWNER(400);

    companion object {
        /** Unknown codes give MEMBER. */
        @JvmStatic
        fun parse(value: Int): GroupMemberRole = entries.find { it.value == value } ?: MEMBER
    }
}
