package io.trtc.tuikit.atomicxcore.api.group

/** What a new group starts with; a null groupID lets the server choose one. */
data class GroupCreateParams(
    val groupType: GroupType = GroupType.WORK,
    val groupName: String,
    val groupID: String? = null,
    val avatarURL: String? = null,
    val memberList: List<String>? = null
)
