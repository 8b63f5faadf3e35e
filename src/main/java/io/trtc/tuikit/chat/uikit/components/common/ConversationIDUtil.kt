package io.trtc.tuikit.chat.uikit.components.common

/**
 * Conversation IDs are "c2c_<userID>" or "group_<groupID>".
 */
object ConversationIDUtil {
    private const val C2C_PREFIX = "c2c_"
    private const val GROUP_PREFIX = "group_"

    fun isGroup(conversationID: String): Boolean = conversationID.startsWith(GROUP_PREFIX)

    /** The user of a 1:1 conversation, or null for any other ID. */
    fun userIdOrNull(conversationID: String?): String? =
        conversationID?.takeIf { it.startsWith(C2C_PREFIX) }?.removePrefix(C2C_PREFIX)?.takeIf { it.isNotEmpty() }

    /** The group of a group conversation, or null for any other ID. */
    fun groupIdOrNull(conversationID: String?): String? =
        conversationID?.takeIf { it.startsWith(GROUP_PREFIX) }?.removePrefix(GROUP_PREFIX)?.takeIf { it.isNotEmpty() }

    fun groupId(conversationID: String): String = conversationID.removePrefix(GROUP_PREFIX)

    fun fromGroup(groupID: String): String = GROUP_PREFIX + groupID

    fun fromUser(userID: String): String = C2C_PREFIX + userID
}
