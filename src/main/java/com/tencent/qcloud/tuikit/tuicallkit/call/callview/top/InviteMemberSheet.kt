/*
 * Builds the invite sheet's list from either the friend list or the chat group's member list,
 * picking the source once when the sheet is created: no chat group ID on the active call means
 * friends. Construction triggers the store load, and while attached the sheet collects the
 * participant list plus the chosen source's list, calling reloadRows on each emission. reloadRows
 * turns store data and participant statuses into Row values and hands them, with the shared picked
 * set, to the adapter. Row taps toggle picks. The header action either closes the sheet or sends
 * the picks, trimmed to the call's free slots, through onInvite.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.top

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContactLoader
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import com.tencent.qcloud.tuikit.tuicallkit.common.LightSheetHeader
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Invite bottom sheet. Source list is decided by chat-group presence:
// WITHOUT chat group → friends; WITH chat group → group members.
// Multi-selection with `✓` markers. The header action switches between confirm
// and cancel depending on whether anything is picked. Friend rows show a friend
// tag chip; busy members render with a 50% opacity avatar and muted colors.
// Tapping a busy row pops a toast and is otherwise inert.
//
// Row rules:
// - group members exclude the current login user
// - no status          ⇒ normal, selectable
// - status == Accept   ⇒ already in call
// - any other status   ⇒ invited, waiting for answer
class InviteMemberSheet @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * One chosen invitee as handed to onInvite, carrying the same user ID and display name as its
     * row.
     */
    data class Pick(val userID: String, val displayName: String)

    /**
     * Called once per submit with the picks that fit, in row order, which may be an empty list
     * when the call has no free slot.
     */
    var onInvite: ((List<Pick>) -> Unit)? = null
    /**
     * Called when the header action is tapped while nothing is picked.
     */
    var onClose: (() -> Unit)? = null

    private val header = LightSheetHeader(context)
    private val listView = RecyclerView(context)
    private val emptyLabel = TextView(context)
    private val adapter = InviteAdapter()

    /**
     * Current list model, rebuilt wholesale by reloadRows; handleActionTap and the adapter both
     * read it.
     */
    private var rows: List<Row> = emptyList()
    /**
     * User IDs of picked rows. The adapter holds this same set instance, so changes here are
     * visible to it at its next rebind.
     */
    private val picked: MutableSet<String> = linkedSetOf()
    private val logger = CallKitLogger.getLogger("InviteMemberSheet")

    private var memberStore: GroupMemberStore? = null
    /**
     * Evaluated once at construction, so a chat group ID that appears later does not switch the
     * source.
     */
    private val source: Source = if (CallStore.shared.observerState.activeCall.value
            .chatGroupId.isEmpty()) Source.Friends else Source.GroupMembers
    /**
     * Set on the first submit that has picks, after which later action taps return early.
     */
    private var isSubmitting = false
    /**
     * Parent job of the attach-time collectors; cancelling it stops all of them together.
     */
    private var subscribeJob: Job? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)

        header.setTitle(context.getString(R.string.tuicallkit_invite_title))
        header.onAction = { handleActionTap() }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = adapter
        // With no animator, notifyDataSetChanged rebinds rows in place without item animations.
        listView.itemAnimator = null
        // Thin divider between rows, inset past the row padding, avatar and name margin.
        listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            private val paint = Paint().apply {
                color = ContextCompat.getColor(context, R.color.tuicallkit_sheet_tag_background)
            }
            // 60dp equals the 16dp row padding plus the 34dp avatar plus the 10dp name margin, so
            // lines start under the name.
            private val inset = 60.dp(context)

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                // Stops one short of childCount, so no line is drawn below the last visible row.
                for (i in 0 until parent.childCount - 1) {
                    val child = parent.getChildAt(i)
                    canvas.drawRect(inset.toFloat(), child.bottom - 1f,
                        parent.width.toFloat(), child.bottom.toFloat(), paint)
                }
            }
        })
        emptyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        emptyLabel.setTextColor(ContextCompat.getColor(context,
            R.color.tuicallkit_sheet_text3))
        emptyLabel.gravity = Gravity.CENTER
        emptyLabel.visibility = GONE
        val pad = 18.dp(context)
        emptyLabel.setPadding(0, pad, 0, pad)
        addView(listView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(emptyLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Runs before any pick exists, so the action starts in its cancel form.
        syncAction()
        // For group members this also creates memberStore, which onAttachedToWindow needs before
        // it can subscribe to member changes.
        loadRows()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Guards against a second attach without a detach leaving the earlier collectors running.
        subscribeJob?.cancel()
        // A new scope is made on each attach; cancelling subscribeJob on detach ends it along with
        // its child launches.
        subscribeJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            launch {
                CallStore.shared.observerState.allParticipants.collect { reloadRows() }
            }
            when (source) {
                Source.GroupMembers -> {
                    // memberStore was set by loadRows during construction. If it is still null,
                    // only participant changes trigger reloads.
                    memberStore?.let {
                        launch {
                            it.state.memberList.collect { reloadRows() }
                        }
                    }
                }
                Source.Friends -> {
                    launch {
                        ContactStore.shared.state.friendList.collect { reloadRows() }
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        subscribeJob?.cancel()
        subscribeJob = null
        super.onDetachedFromWindow()
    }

    /**
     * Starts the store load and then renders whatever the store already holds. Fresh data arrives
     * through the collectors set up in onAttachedToWindow.
     */
    private fun loadRows() {
        when (source) {
            Source.Friends -> {
                emptyLabel.setText(R.string.tuicallkit_invite_empty_friends)
                ContactStore.shared.loadFriends(object : CompletionHandler {
                    override fun onSuccess() {}
                    override fun onFailure(code: Int, desc: String) {
                        logger.warn("loadFriends failed: code=$code desc=$desc")
                    }
                })
            }
            Source.GroupMembers -> {
                val groupID = CallStore.shared.observerState.activeCall.value.chatGroupId
                // A fresh member store is created for this sheet's group ID and kept in
                // memberStore for reloadRows and the subscriptions.
                val store = GroupMemberStore.create(groupID)
                memberStore = store
                emptyLabel.setText(R.string.tuicallkit_invite_empty_members)
                store.loadMembers(completion = object : CompletionHandler {
                    override fun onSuccess() {}
                    override fun onFailure(code: Int, desc: String) {
                        logger.warn("loadMembers failed: code=$code desc=$desc")
                    }
                })
            }
        }
        // Renders right away from current store values, so cached data or the empty label shows
        // before the load completes.
        reloadRows()
    }

    // Maps each call participant's ID to their current call status.
    private fun busyMap(): Map<String, CallParticipantStatus> {
        val participants = CallStore.shared.observerState.allParticipants.value
        // associate keeps the last status if a participant ID appears twice.
        return participants.associate { it.id to it.status }
    }

    /**
     * Any user found in busyMap gets a busyStatus, which makes the row non-selectable in
     * handleRowTap and muted in the adapter.
     */
    private fun reloadRows() {
        val busy = busyMap()
        rows = when (source) {
            Source.Friends -> {
                ContactStore.shared.state.friendList.value.map {
                    Row(
                        userID = it.userID,
                        displayName = it.nickname?.ifEmpty { null } ?: it.userID,
                        avatarURL = it.avatarURL,
                        showsFriendTag = true,
                        busyStatus = busy[it.userID],
                    )
                }
            }
            Source.GroupMembers -> {
                // Returning here skips finishLoad, so the previous rows stay on screen.
                val store = memberStore ?: return
                val selfID = LoginStore.shared.loginState.loginUserInfo.value?.userID ?: ""
                store.state.memberList.value
                    .filter { it.userID != selfID }
                    .map {
                        Row(
                            userID = it.userID,
                            displayName = listOfNotNull(it.nameCard, it.nickname)
                                .firstOrNull { s -> s.isNotEmpty() } ?: it.userID,
                            avatarURL = it.avatarURL,
                            showsFriendTag = false,
                            busyStatus = busy[it.userID],
                        )
                    }
            }
        }
        // Picks are not pruned here, so a picked user who drops out of the list stays in picked
        // but is ignored, because handleActionTap walks rows.
        finishLoad()
    }

    private fun finishLoad() {
        // The label and the list are mutually exclusive: exactly one of them is visible.
        emptyLabel.visibility = if (rows.isEmpty()) VISIBLE else GONE
        listView.visibility = if (rows.isEmpty()) GONE else VISIBLE
        // Each row is 52dp, so the list is capped at six rows. Three rows give 156dp, while eight
        // rows would need 416dp and are capped at 312dp, the rest being scrolled.
        val fullHeight = rows.size * 52.dp(context)
        val maxCap = 52.dp(context) * 6
        (listView.layoutParams as? LayoutParams)?.let {
            it.height = if (fullHeight > maxCap) maxCap else fullHeight
            listView.layoutParams = it
        }
        // Rebinds every row so pick marks and busy styling follow the new data.
        adapter.submit(rows, picked)
    }

    private fun syncAction() {
        val title = if (picked.isNotEmpty()) {
            context.getString(R.string.tuicallkit_invite_confirm)
        } else {
            context.getString(R.string.tuicallkit_invite_cancel)
        }
        // The second argument tells the header whether nothing is picked, matching the cancel form
        // of the title.
        header.setActionTitle(title, picked.isEmpty())
    }

    /**
     * With no picks the action only closes. Otherwise it disables the action and emits the trimmed
     * picks exactly once.
     */
    private fun handleActionTap() {
        if (isSubmitting) return
        if (picked.isEmpty()) {
            onClose?.invoke(); return
        }
        isSubmitting = true
        header.setActionEnabled(false)
        // Keep only as many picks as free slots remain in a call of at most 9
        // participants; the rest are dropped and a toast tells the user.
        val participantCount = CallStore.shared.observerState.allParticipants.value.size
        // For example, 7 participants leave 2 slots, and with 3 picks the first 2 in row order are
        // kept and the toast fires. At 9 or more participants remaining is 0.
        val remaining = maxOf(9 - participantCount, 0)
        var dropped = false
        val result = mutableListOf<Pick>()
        // Walking rows rather than picked makes the result follow list order, not tap order.
        for (row in rows) {
            if (!picked.contains(row.userID)) continue
            if (result.size < remaining) {
                result.add(Pick(row.userID, row.displayName))
            } else {
                dropped = true
            }
        }
        if (dropped) {
            CallKitToast.show(context.getString(R.string.tuicallkit_invite_limit))
        }
        // Invoked even when dropping left the result empty.
        onInvite?.invoke(result)
    }

    /**
     * Busy rows only show a toast naming their status. Other rows toggle their pick and refresh
     * the list and the header action.
     */
    private fun handleRowTap(row: Row) {
        row.busyStatus?.let { status ->
            val hint = if (status == CallParticipantStatus.Accept) {
                context.getString(R.string.tuicallkit_invite_in_call, row.displayName)
            } else {
                context.getString(R.string.tuicallkit_invite_waiting, row.displayName)
            }
            CallKitToast.show(hint)
            return
        }
        // remove returns false when the ID was absent, in which case it is added: a simple toggle.
        if (!picked.remove(row.userID)) picked.add(row.userID)
        adapter.submit(rows, picked)
        syncAction()
    }

    private enum class Source { Friends, GroupMembers }

    private data class Row(
        val userID: String,
        val displayName: String,
        val avatarURL: String?,
        val showsFriendTag: Boolean,
        val busyStatus: CallParticipantStatus?,
    )

    private inner class InviteAdapter : RecyclerView.Adapter<InviteAdapter.RowHolder>() {
        private var data: List<Row> = emptyList()
        private var pickedSet: Set<String> = emptySet()

        /**
         * Keeps a reference to the caller's set rather than a copy, then rebinds everything.
         */
        fun submit(rows: List<Row>, picked: Set<String>) {
            data = rows
            pickedSet = picked
            notifyDataSetChanged()
        }

        override fun getItemCount() = data.size

        /**
         * Only the empty row container is made here. Its children are built on the first bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val container = LinearLayout(parent.context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val h = 52.dp(parent.context)
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, h,
                )
                val pad = 16.dp(parent.context)
                setPadding(pad, 0, pad, 0)
            }
            return RowHolder(container)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val row = data[position]
            val isPicked = pickedSet.contains(row.userID)
            holder.bind(row, isPicked)
            // The listener captures this bind's row, so a tap acts on the data shown at the time
            // of binding.
            holder.itemView.setOnClickListener { handleRowTap(row) }
        }

        inner class RowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val container = itemView as LinearLayout
            private var avatar: ImageView? = null
            private var nameLabel: TextView? = null
            private var tagContainer: FrameLayout? = null
            private var tagLabel: TextView? = null
            private var checkLabel: TextView? = null

            fun bind(row: Row, isPicked: Boolean) {
                // avatar is null only before the first bind, so each holder builds its child views
                // once.
                if (avatar == null) buildRow(container)
                val isBusy = row.busyStatus != null

                nameLabel?.text = row.displayName
                tagContainer?.visibility = if (row.showsFriendTag) VISIBLE else GONE
                // Busy rows always show the check mark, drawn in the muted color, whether or not
                // they are picked.
                checkLabel?.visibility = if (isBusy || isPicked) VISIBLE else GONE

                val context = container.context
                if (isBusy) {
                    nameLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_sheet_text3))
                    tagLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_sheet_text3))
                    (tagContainer?.background as? GradientDrawable)?.setColor(
                        ContextCompat.getColor(context,
                            R.color.tuicallkit_sheet_tag_background))
                    avatar?.alpha = 0.5f
                    checkLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_sheet_text3))
                } else {
                    nameLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_sheet_text))
                    tagLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_brand))
                    (tagContainer?.background as? GradientDrawable)?.setColor(
                        ContextCompat.getColor(context,
                            R.color.tuicallkit_brand_light))
                    avatar?.alpha = 1f
                    checkLabel?.setTextColor(ContextCompat.getColor(context,
                        R.color.tuicallkit_brand))
                }

                // Avatar: load the inline URL directly; otherwise look it up through the contact loader.
                avatar?.tag = row.userID
                val imgView = avatar ?: return
                // Clearing any pending Glide request on a reused view stops an old row's image
                // from landing after the placeholder.
                Glide.with(imgView).clear(imgView)
                imgView.setImageResource(R.drawable.tuicallkit_default_avatar)
                val url = row.avatarURL
                if (!url.isNullOrEmpty()) {
                    Glide.with(imgView).load(url).into(imgView)
                } else {
                    // The lookup result is applied only if the holder still shows the same user
                    // and a URL came back. Otherwise the default avatar stays.
                    CallKitContactLoader.load(listOf(row.userID)) { _, _, avatarURL, _ ->
                        // Skip if the holder was rebound to another row meanwhile.
                        if (imgView.tag != row.userID || avatarURL.isNullOrEmpty()) return@load
                        Glide.with(imgView).load(avatarURL).into(imgView)
                    }
                }
            }

            private fun buildRow(container: LinearLayout) {
                val ctx = container.context
                avatar = ImageView(ctx).apply {
                    val size = 34.dp(ctx)
                    layoutParams = LayoutParams(size, size)
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    clipToOutline = true
                    // Round avatar clip.
                    outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            // A 17dp corner radius is half the 34dp avatar size, which turns the
                            // square into a circle.
                            outline.setRoundRect(0, 0, view.width, view.height, 17f.dp(ctx))
                        }
                    }
                }
                container.addView(avatar)

                nameLabel = TextView(ctx).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // Caps the name width at screen width minus 190dp, leaving room for the
                    // avatar, the tag chip and the check mark in the row.
                    maxWidth = resources.displayMetrics.widthPixels - 190.dp(ctx)
                }
                container.addView(nameLabel, LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 10.dp(ctx)
                })

                // Friend tag chip
                tagLabel = TextView(ctx).apply {
                    setText(R.string.tuicallkit_invite_friend_tag)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                    setPadding(7.dp(ctx), 1.dp(ctx), 7.dp(ctx), 1.dp(ctx))
                }
                tagContainer = FrameLayout(ctx).apply {
                    background = GradientDrawable().apply {
                        // The chip's fill color is reset on every bind to match the row's busy
                        // state.
                        cornerRadius = 8f.dp(ctx)
                        setColor(ContextCompat.getColor(ctx,
                            R.color.tuicallkit_brand_light))
                    }
                    addView(tagLabel)
                }
                container.addView(tagContainer, LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 8.dp(ctx)
                })

                checkLabel = TextView(ctx).apply {
                    text = "✓"
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    typeface = Typeface.DEFAULT_BOLD
                }
                // The weighted Space takes the leftover width, pushing the check mark to the row's
                // end.
                container.addView(Space(ctx), LayoutParams(0, 0, 1f))
                container.addView(checkLabel, LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = 8.dp(ctx)
                })
            }
        }
    }
}
