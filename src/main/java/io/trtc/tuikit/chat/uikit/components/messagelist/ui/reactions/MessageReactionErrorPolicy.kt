/*
 * Turns the error code of a failed add-reaction call into a string resource ID: each of the two
 * server limit codes gets its own message, and every other code gets the generic failure message.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

import io.trtc.tuikit.chat.uikit.R

object MessageReactionErrorPolicy {

    private const val ERR_SVR_MSG_REACTION_COUNT_LIMIT = 23005

    private const val ERR_SVR_MSG_REACTION_USER_COUNT_LIMIT = 23006

    fun resolveAddFailureMessageResId(errorCode: Int): Int {
        return when (errorCode) {
            ERR_SVR_MSG_REACTION_COUNT_LIMIT -> R.string.message_list_reaction_count_limit
            ERR_SVR_MSG_REACTION_USER_COUNT_LIMIT -> R.string.message_list_reaction_user_count_limit
            else -> R.string.message_list_reaction_failed
        }
    }
}
