/*
 * Builds its layout in code: a bar with a back button, a keyword box and a search button, above a
 * scrolling results column. Attaching to a window starts a main-thread collector that combines the
 * view model's search state and error into a single render call, and detaching cancels it. render
 * rebuilds the whole column on every emission and shows nothing until the user has searched once.
 * Click handlers are set through setup and do nothing until then.
 */
package io.trtc.tuikit.chat.uikit.components.search.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.search.FriendSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.GroupSearchInfo
import io.trtc.tuikit.atomicxcore.api.search.MessageSearchResultItem
import io.trtc.tuikit.atomicxcore.api.search.SearchType
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.search.viewmodel.SearchError
import io.trtc.tuikit.chat.uikit.components.search.viewmodel.SearchViewModel
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Global search: a keyword box over sections of friends, groups and chat records, each with a
 * "more" row while the store has more. A chat record with one matching message hands on that
 * message; one with several hands on the conversation.
 */
class SearchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Each SearchView creates its own view model, so search state lives with this view and is not
     * shared between instances.
     */
    private val viewModel = SearchViewModel()
    private val input = EditText(context).apply {
        setHint(R.string.search_hint)
        setSingleLine()
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
    private val results = LinearLayout(context).apply { orientation = VERTICAL }
    private var onFriendClick: (FriendSearchInfo) -> Unit = {}
    private var onGroupClick: (GroupSearchInfo) -> Unit = {}
    private var onConversationClick: (MessageSearchResultItem) -> Unit = {}
    private var onMessageClick: (MessageInfo) -> Unit = {}
    private var job: Job? = null
    /**
     * Stays false until the first search, so the state emitted on attach draws nothing, not even
     * the no-result line.
     */
    private var searched = false

    init {
        orientation = VERTICAL
        // Theme colors are read once at construction, so a later theme change does not repaint
        // this background.
        val colors = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
        setBackgroundColor(colors.bgColorDefault)
        val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val back = Button(context).apply { setText(R.string.search_back) }
        back.setOnClickListener { onBack() }
        bar.addView(back)
        bar.addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The search button reuses the hint string as its text.
        val go = Button(context).apply { setText(R.string.search_hint) }
        go.setOnClickListener { runSearch() }
        bar.addView(go)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(ScrollView(context).apply { addView(results) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Both the keyboard's search action and a hardware Enter key-down run the search, and
        // returning true consumes the event.
        input.setOnEditorActionListener { _, actionId, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                runSearch()
                true
            } else {
                false
            }
        }
    }

    /**
     * This is declared after init, but it is only read when the back button is clicked, so its
     * initialization order does not matter.
     */
    private var onBack: () -> Unit = {}

    /**
     * Replaces all five handlers at once. Call it before the user can click, because until then
     * every click is ignored.
     */
    fun setup(
        onFriendClick: (FriendSearchInfo) -> Unit,
        onGroupClick: (GroupSearchInfo) -> Unit,
        onConversationClick: (MessageSearchResultItem) -> Unit,
        onMessageClick: (MessageInfo) -> Unit,
        onBack: () -> Unit,
    ) {
        this.onFriendClick = onFriendClick
        this.onGroupClick = onGroupClick
        this.onConversationClick = onConversationClick
        this.onMessageClick = onMessageClick
        this.onBack = onBack
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val state = viewModel.gateway.state
        // A new scope is created on each attach and kept only through job. Main.immediate lets
        // rendering run without a redispatch when already on the main thread. Typed combine
        // overloads take at most five flows, so the three message-related flows are first packed
        // into a Triple. The transform only wraps render in a Runnable, and the collector runs it.
        job = CoroutineScope(Dispatchers.Main.immediate).launch {
            combine(
                state.friendList, state.hasMoreFriends, state.groupList, state.hasMoreGroups,
                combine(state.messageResults, state.hasMoreMessageResults, viewModel.error) { m, more, error -> Triple(m, more, error) },
            ) { friends, moreFriends, groups, moreGroups, messages ->
                Runnable { render(friends, moreFriends, groups, moreGroups, messages.first, messages.second, messages.third) }
            }.collect { it.run() }
        }
    }

    /**
     * Cancelling before super stops further renders once the view leaves the window; the next
     * attach starts a new collector.
     */
    override fun onDetachedFromWindow() {
        job?.cancel()
        job = null
        super.onDetachedFromWindow()
    }

    private fun runSearch() {
        // Set before searching so the next emission is drawn even when the result is empty, which
        // is what shows the no-result line.
        searched = true
        viewModel.search(input.text.toString())
    }

    private fun render(
        friends: List<FriendSearchInfo>,
        moreFriends: Boolean,
        groups: List<GroupSearchInfo>,
        moreGroups: Boolean,
        messages: List<MessageSearchResultItem>,
        moreMessages: Boolean,
        error: SearchError?,
    ) {
        results.removeAllViews()
        // Before the first search, the column is left empty.
        if (!searched) return
        if (error != null) {
            // An error is shown as a header line above any results still held in state.
            results.addView(label(context.getString(R.string.search_failed, error.code, error.desc), true))
        }
        if (friends.isNotEmpty()) {
            results.addView(label(context.getString(R.string.search_friends), true))
            friends.forEach { friend ->
                val profile = friend.userProfile
                // The name falls back from the friend remark to the profile nickname to the user
                // ID, skipping blank values.
                val name = friend.friendRemark?.takeIf { it.isNotBlank() } ?: profile?.nickname?.takeIf { it.isNotBlank() } ?: friend.userID
                results.addView(row(name, friend.userID, profile?.avatarURL) { onFriendClick(friend) })
            }
            // The "more" row asks the view model for further results of this section only. The new
            // state then flows back through the collector and redraws the whole column.
            if (moreFriends) results.addView(more(SearchType.FRIEND))
        }
        if (groups.isNotEmpty()) {
            results.addView(label(context.getString(R.string.search_groups), true))
            groups.forEach { group ->
                results.addView(row(group.groupName?.takeIf { it.isNotBlank() } ?: group.groupID, group.groupID, group.avatarURL) { onGroupClick(group) })
            }
            if (moreGroups) results.addView(more(SearchType.GROUP))
        }
        if (messages.isNotEmpty()) {
            results.addView(label(context.getString(R.string.search_messages), true))
            messages.forEach { item ->
                val name = item.conversationShowName.takeIf { it.isNotBlank() } ?: item.conversationID
                // A single-message row needs exactly one message in messageList and a messageCount
                // of at most 1. For example, a list holding one message with messageCount 5 still
                // shows the count row and opens the conversation.
                val single = item.messageList.singleOrNull()?.takeIf { item.messageCount <= 1 }
                if (single != null) {
                    results.addView(row(name, textOf(single), item.conversationAvatarURL) { onMessageClick(single) })
                } else {
                    results.addView(row(name, context.getString(R.string.search_message_count, item.messageCount), item.conversationAvatarURL) {
                        onConversationClick(item)
                    })
                }
            }
            if (moreMessages) results.addView(more(SearchType.MESSAGE))
        }
        // The no-result line appears only when nothing else was added, not even an error line.
        if (results.childCount == 0) results.addView(label(context.getString(R.string.search_no_result), false))
    }

    /**
     * Non-text messages show a generic label string instead of their content.
     */
    private fun textOf(message: MessageInfo): String =
        (message.messagePayload as? TextMessagePayload)?.text ?: context.getString(R.string.conversation_list_other)

    /**
     * Headers keep start alignment, while non-headers, used for the "more" and no-result lines,
     * are centred.
     */
    private fun label(text: String, isHeader: Boolean) = TextView(context).apply {
        this.text = text
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        if (!isHeader) gravity = Gravity.CENTER
        // Every label starts with the secondary text color; more then overrides it with the link
        // color.
        setTextColor(ThemeStore.shared(context).themeState.value.currentTheme.tokens.color.textColorSecondary)
    }

    private fun more(type: SearchType) = label(context.getString(R.string.search_more), false).apply {
        setTextColor(ThemeStore.shared(context).themeState.value.currentTheme.tokens.color.textColorLink)
        setOnClickListener { viewModel.searchMore(type) }
    }

    /**
     * Each row has a 40 dp avatar, then a title and a one-line subtitle ellipsized at the end. The
     * text column fills the remaining width through weight 1 with a 12 dp start margin, and the
     * whole row is clickable.
     */
    private fun row(title: String, subtitle: String, avatarURL: String?, onClick: () -> Unit): View {
        val density = resources.displayMetrics.density
        val colors = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
        return LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            val pad = (16 * density).toInt()
            setPadding(pad, (8 * density).toInt(), pad, (8 * density).toInt())
            val size = (40 * density).toInt()
            addView(Avatar(context).apply { setContent(Avatar.AvatarContent.Image(avatarURL, title)) }, LayoutParams(size, size))
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(TextView(context).apply {
                    text = title
                    textSize = 16f
                    setTextColor(colors.textColorPrimary)
                })
                addView(TextView(context).apply {
                    text = subtitle
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(colors.textColorSecondary)
                })
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (12 * density).toInt() })
            setOnClickListener { onClick() }
        }
    }
}
