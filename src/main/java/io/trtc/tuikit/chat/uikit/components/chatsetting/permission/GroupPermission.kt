package io.trtc.tuikit.chat.uikit.components.chatsetting.permission

/**
 * Actions on a group whose right depends on the group type and the user's role.
 */
enum class GroupPermission {
    GET_GROUP_MEMBER_LIST,
    GET_GROUP_MEMBER_INFO,
    SET_GROUP_NAME,
    SET_GROUP_AVATAR,
    SET_GROUP_NOTIFICATION,
    ADD_GROUP_MEMBER,
    REMOVE_GROUP_MEMBER,
    SET_GROUP_MEMBER_ROLE,
    MUTE_ALL_MEMBERS,
    MUTE_GROUP_MEMBER,
    SET_JOIN_GROUP_APPROVAL_TYPE,
    SET_INVITE_TO_GROUP_APPROVAL_TYPE,
    QUIT_GROUP,
    DISMISS_GROUP,
}
