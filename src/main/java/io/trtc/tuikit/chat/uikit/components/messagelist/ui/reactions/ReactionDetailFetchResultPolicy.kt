package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

import io.trtc.tuikit.atomicxcore.api.login.UserProfile

object ReactionDetailFetchResultPolicy {

    // Results are only applied if the completed fetch belongs to the reaction still selected.
    fun usersForFetchCompletion(
        selectedReactionId: String?,
        completedReactionId: String,
        users: List<UserProfile>,
    ): List<UserProfile>? {
        // A null selection never equals the completed id, so its results are dropped; callers must
        // treat null as "ignore".
        return if (selectedReactionId == completedReactionId) {
            users
        } else {
            null
        }
    }
}
