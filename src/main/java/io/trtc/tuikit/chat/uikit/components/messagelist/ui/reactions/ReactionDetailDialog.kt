/*
 * Builds a dialog with a scrollable tab row, one tab per reaction with users, above a scrolling
 * list of who reacted. Choosing a tab clears the list and starts a paged load on a
 * MessageActionStore made for the message. The completion handler draws the store's reaction user
 * list, but only if that reaction is still selected. Scroll and layout events ask
 * loadMoreIfNearEnd for further pages, which reuse the same handler. Tapping the current user's
 * own row removes the reaction, calls onChanged and closes the dialog.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

import android.app.Dialog
import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.removeMessageReaction

private const val REACTION_USERS_PAGE_SIZE = 20

private const val REACTION_LIST_PREFETCH_THRESHOLD = 5

/**
 * Who gave each reaction of a message: a tab per reaction and the users of the selected one,
 * [REACTION_USERS_PAGE_SIZE] at a time. The user's own entry takes the reaction back.
 */
class ReactionDetailDialog(
    context: Context,
    private val message: MessageInfo,
    private val onChanged: () -> Unit,
) : Dialog(context) {
    /**
     * The store is bound to this message, and each completion reads its reactionUserList and
     * hasMoreReactionUsers state.
     */
    private val store = MessageActionStore.create(message)
    private val userList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val userScroll = ScrollView(context).apply { addView(userList) }
    /**
     * Holds the current tab so that a fetch finishing after a tab switch is ignored.
     */
    private var selectedReactionID: String? = null
    /**
     * Holds the handler from the latest select so that later pages draw through the same path;
     * while it is null, loadMoreIfNearEnd does nothing.
     */
    private var pageLoaded: CompletionHandler? = null
    /**
     * This flag is true while a request is outstanding and is cleared by both callbacks, which
     * stops repeated scroll events from starting overlapping loads.
     */
    private var loadingMore = false

    init {
        val tabs = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        message.reactionList.orEmpty().filter { it.totalUserCount > 0 }.forEach { reaction ->
            tabs.addView(TextView(context).apply {
                text = "${reaction.reactionID} ${reaction.totalUserCount}"
                val padding = (8 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener { select(reaction.reactionID) }
            })
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(HorizontalScrollView(context).apply { addView(tabs) })
            addView(userScroll)
        })
        userScroll.setOnScrollChangeListener { _, _, _, _, _ -> loadMoreIfNearEnd() }
        // A page too short to fill the viewport gives no scroll event, so the layout change after
        // rows are added is what triggers the next check.
        userList.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> loadMoreIfNearEnd() }
        // The first reaction with users is preselected; if there is none, nothing loads and the
        // list stays empty.
        message.reactionList.orEmpty().firstOrNull { it.totalUserCount > 0 }?.let { select(it.reactionID) }
    }

    private fun select(reactionID: String) {
        selectedReactionID = reactionID
        userList.removeAllViews()
        val loaded = object : CompletionHandler {
            override fun onSuccess() {
                // A null result means another tab was chosen meanwhile, so the list and
                // loadingMore are left to the newer request.
                val users = ReactionDetailFetchResultPolicy.usersForFetchCompletion(
                    selectedReactionID,
                    reactionID,
                    store.state.reactionUserList.value,
                ) ?: return
                loadingMore = false
                // All rows are redrawn from the store's current list, not appended.
                userList.removeAllViews()
                users.forEach { user ->
                    userList.addView(TextView(context).apply {
                        // A null or blank nickname falls back to the user ID.
                        text = user.nickname?.takeIf { it.isNotBlank() } ?: user.userID
                        setOnClickListener {
                            // Only the logged-in user's row acts on a tap, and only if the
                            // message's reaction list says they gave this reaction; other rows
                            // ignore taps.
                            if (user.userID == LoginStore.shared.loginState.loginUserInfo.value?.userID &&
                                message.reactionList.orEmpty().any { it.reactionID == reactionID && it.reactedByMyself }
                            ) {
                                removeMessageReaction(message, reactionID)
                                onChanged()
                                dismiss()
                            }
                        }
                    })
                }
            }

            override fun onFailure(code: Int, desc: String) {
                loadingMore = false
                // On failure the rows already shown stay in place, and the error description
                // appears as a toast.
                AtomicToast.show(context, desc, AtomicToast.Style.ERROR)
            }
        }
        pageLoaded = loaded
        // The flag is set before the call so that a completion arriving at once still clears it
        // correctly.
        loadingMore = true
        store.loadReactionUsers(reactionID, REACTION_USERS_PAGE_SIZE, loaded)
    }

    /** Fetches the next page once no more than [REACTION_LIST_PREFETCH_THRESHOLD] users lie below the visible ones. */
    private fun loadMoreIfNearEnd() {
        val next = pageLoaded ?: return
        if (loadingMore || !store.state.hasMoreReactionUsers.value) return
        val bottom = userScroll.scrollY + userScroll.height
        // If scrollY is 400 and height is 600, the bottom is 1000; rows whose top is 1000 or more
        // count as below, and a next page loads once that count is 5 or fewer.
        val below = (0 until userList.childCount).count { userList.getChildAt(it).top >= bottom }
        if (below > REACTION_LIST_PREFETCH_THRESHOLD) return
        loadingMore = true
        // The stored handler still applies the selected-reaction check to this page.
        store.loadMoreReactionUsers(next)
    }
}
