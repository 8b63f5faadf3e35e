package io.trtc.tuikit.atomicxcore.api.group

/** Which members to load; value is the role's rank (ALL 0). */
enum class GroupMemberFilterRole(val value: Int) {
    ALL(0),
    OWNER(400),
    ADMIN(300),
    MEMBER(200)
}
