/*
 * Defines the one-off group notifications emitted on GroupStore.groupEventFlow as a sealed
 * hierarchy, so a when over them can be exhaustive.
 */
package io.trtc.tuikit.atomicxcore.api.group

/** One-off events of the signed-in user's groups. */
sealed class GroupEvent {
    data class OnKickedFromGroup(val groupID: String, val opUser: GroupMember) : GroupEvent()
    /**
     * Carries only the group ID, with no operator member.
     */
    data class OnQuitFromGroup(val groupID: String) : GroupEvent()
    data class OnReceiveJoinApplication(val groupID: String, val member: GroupMember, val opReason: String?) : GroupEvent()
    data class OnApplicationProcessed(
        val groupID: String,
        val opUser: GroupMember,
        val isAgreeJoin: Boolean,
        val opReason: String?
    ) : GroupEvent()
    data class OnGroupDismissed(val groupID: String, val opUser: GroupMember) : GroupEvent()
}
