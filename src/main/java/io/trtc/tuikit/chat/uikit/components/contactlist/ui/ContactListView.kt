/*
 * Shows the contact page as one RecyclerView of rows rebuilt from the shared contact store. setup
 * stores the config and callbacks and runs the config's customizer once to collect custom rows.
 * start needs both setup and an attached window; it combines the friend list with every badge flow
 * and rebuilds all rows on each emission, and detaching cancels that collection. Shortcut rows
 * open AlertDialogs for friend applications, joined groups and the blacklist, which call the store
 * and hand results to the callbacks or to ContactFlowLauncher. One adapter reads the row list and
 * binds views by fixed child position.
 */
package io.trtc.tuikit.chat.uikit.components.contactlist.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactOnlineStatus
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.contact.FriendApplicationInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.common.getDisplayName
import io.trtc.tuikit.chat.uikit.components.common.uicustom.CustomEditor
import io.trtc.tuikit.chat.uikit.components.contactlist.config.ChatContactListConfig
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItem
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItemContext
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Shortcut rows (new-friend applications with their unread badge, group chats, blacklist, the
 * config's custom rows) above the friends in name order. Tapping a friend or a group hands it on.
 */
class ContactListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * One row of either kind. Shortcuts set isShortcut and may use an icon resource, while friends
     * use the avatar and an optional online-status subtitle.
     */
    private class Row(
        val title: String,
        val subtitle: String? = null,
        val avatar: String? = null,
        val iconResID: Int = 0,
        val badge: Int = 0,
        val isShortcut: Boolean = false,
        val onClick: () -> Unit,
    )

    private val contactStore = ContactStore.shared
    private val groupStore = GroupStore.shared
    private val recyclerView = RecyclerView(context)
    private var rows: List<Row> = emptyList()
    private var config = ChatContactListConfig()
    private var customItems: List<ContactCustomItem> = emptyList()
    private var onContactClick: (ContactInfo) -> Unit = {}
    private var onGroupClick: (ContactInfo) -> Unit = {}
    /**
     * Only changes binding, so setting it rebinds the adapter without rebuilding rows.
     */
    private var brandedShortcuts = false
    /**
     * Guards start, because attaching to a window can happen before setup has provided a config
     * and callbacks.
     */
    private var isSetUp = false
    /**
     * The running collection. Each start replaces it and detaching cancels it, so at most one is
     * active.
     */
    private var job: Job? = null

    init {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = RowAdapter()
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Branded shortcuts get icon tiles in the theme's primary colour. */
    fun setBrandedShortcuts(branded: Boolean) {
        brandedShortcuts = branded
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun setup(
        config: ChatContactListConfig,
        onContactClick: (ContactInfo) -> Unit,
        onGroupClick: (ContactInfo) -> Unit,
    ) {
        this.config = config
        this.onContactClick = onContactClick
        this.onGroupClick = onGroupClick
        // The editor starts from an empty list, so custom rows exist only if the customizer adds
        // them, and replace has nothing to match.
        val editor = CustomEditor(ContactCustomItemContext(context), emptyList<ContactCustomItem>())
        config.itemCustomizer?.customize(editor)
        // The customizer runs even when custom items are hidden, and its result is then discarded.
        customItems = if (config.isShowCustomItems) editor.build() else emptyList()
        isSetUp = true
        // If the view is already attached, onAttachedToWindow ran before setup and was stopped by
        // the isSetUp guard, so start runs here. Otherwise attaching will start it.
        if (isAttachedToWindow) start()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        start()
    }

    override fun onDetachedFromWindow() {
        job?.cancel()
        job = null
        super.onDetachedFromWindow()
    }

    private fun start() {
        if (!isSetUp) return
        // Without this, a second setup while attached would leave the old collection running
        // beside the new one.
        job?.cancel()
        val state = contactStore.state
        // Custom badge flows come first and the unread count last, so the list is never empty even
        // with no custom rows. For example, badges 2 and 0 with 5 unread emit [2, 0, 5].
        val badges = combine(customItems.map { it.badge } + state.friendApplicationUnreadCount) { it.toList() }
        job = CoroutineScope(Dispatchers.Main.immediate).launch {
            combine(state.friendList, badges) { friends, counts -> friends to counts }.collect { (friends, counts) ->
                rows = buildRows(friends, counts.last(), counts.dropLast(1))
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        // The loads start after the collector is set up, so their results arrive through the
        // store's flows rather than callbacks. Applications are fetched only when their row is
        // shown.
        contactStore.loadFriends(null)
        if (config.isShowFriendApplications) contactStore.loadFriendApplications(null)
    }

    /**
     * Shortcut rows come in a fixed order (applications, groups, blacklist, then custom rows),
     * followed by friends sorted by lower-cased display name.
     */
    private fun buildRows(friends: List<ContactInfo>, applicationUnread: Int, customBadges: List<Int>): List<Row> = buildList {
        if (config.isShowFriendApplications) {
            add(Row(context.getString(R.string.contact_list_new_friends), badge = applicationUnread, isShortcut = true) { showApplications() })
        }
        if (config.isShowGroupList) {
            add(Row(context.getString(R.string.contact_list_groups), isShortcut = true) { showGroups() })
        }
        if (config.isShowBlacklist) {
            add(Row(context.getString(R.string.contact_list_blacklist), isShortcut = true) { showBlacklist() })
        }
        customItems.forEachIndexed { index, item ->
            val title = item.title.ifEmpty { if (item.titleResID != 0) context.getString(item.titleResID) else item.ID }
            add(Row(title, iconResID = item.iconResID, badge = customBadges[index], isShortcut = true) { item.action() })
        }
        friends.sortedBy { it.getDisplayName().lowercase() }.forEach { friend ->
            val status = when {
                // A null subtitle hides the second line, so with online status off friends show
                // only their name.
                !config.isShowOnlineStatus -> null
                friend.status == ContactOnlineStatus.ONLINE -> context.getString(R.string.contact_list_online)
                else -> context.getString(R.string.contact_list_offline)
            }
            add(Row(friend.getDisplayName(), status, friend.avatarURL ?: "") { onContactClick(friend) })
        }
    }

    private fun showApplications() {
        // Opening the dialog clears the unread count, which drops the badge on the next emission.
        // The list shown is the store's current value and is not reloaded here.
        contactStore.clearFriendApplicationUnreadCount(null)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val applications = contactStore.state.friendApplicationList.value
        if (applications.isEmpty()) {
            list.addView(TextView(context).apply { setText(R.string.contact_list_no_applications) })
        }
        applications.forEach { list.addView(applicationRow(it)) }
        // Converts 16 dp to pixels using the screen density.
        val pad = (16 * resources.displayMetrics.density).toInt()
        list.setPadding(pad, pad, pad, pad)
        AlertDialog.Builder(context)
            .setTitle(R.string.contact_list_new_friends)
            .setView(ScrollView(context).apply { addView(list) })
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun applicationRow(application: FriendApplicationInfo): View {
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val name = application.nickname?.takeIf { it.isNotBlank() } ?: application.userID
        // The name is on the first line, and the request's wording follows on a second line when
        // it is not blank.
        val text = listOfNotNull(name, application.addWording?.takeIf { it.isNotBlank() }).joinToString("\n")
        row.addView(TextView(context).apply { this.text = text }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val accept = Button(context).apply { setText(R.string.contact_list_accept) }
        val refuse = Button(context).apply { setText(R.string.contact_list_refuse) }
        // Once either button succeeds, both are disabled, refuse is hidden and accept shows the
        // outcome label, so the same request cannot be answered twice from this dialog.
        val done = { label: Int ->
            accept.isEnabled = false
            refuse.isEnabled = false
            accept.setText(label)
            refuse.visibility = View.GONE
        }
        accept.setOnClickListener {
            contactStore.acceptFriendApplication(application, ContactFlowLauncher.completion(context) {
                done(R.string.contact_list_accept)
                // Reloads friends so the new friend appears in the list behind the dialog.
                contactStore.loadFriends(null)
            })
        }
        refuse.setOnClickListener {
            contactStore.refuseFriendApplication(application, ContactFlowLauncher.completion(context) {
                done(R.string.contact_list_refuse)
            })
        }
        row.addView(accept)
        row.addView(refuse)
        return row
    }

    private fun showGroups() {
        // Groups are loaded before the dialog opens, so it lists the current joined groups.
        groupStore.loadJoinedGroups(ContactFlowLauncher.completion(context) {
            val groups = groupStore.state.joinedGroupList.value
            val builder = AlertDialog.Builder(context).setTitle(R.string.contact_list_groups)
            if (groups.isEmpty()) {
                builder.setMessage(R.string.contact_list_no_groups)
            } else {
                val names = groups.map { it.groupName?.takeIf { name -> name.isNotBlank() } ?: it.groupID }
                // The tapped group is passed on as a ContactInfo whose userID holds the group ID
                // and whose nickname is the name shown.
                builder.setItems(names.toTypedArray()) { _, which ->
                    onGroupClick(ContactInfo(userID = groups[which].groupID, avatarURL = groups[which].avatarURL, nickname = names[which]))
                }
            }
            builder.setNegativeButton(android.R.string.cancel, null).show()
        })
    }

    private fun showBlacklist() {
        // Loaded fresh each time. Tapping a blocked user asks for confirmation before
        // ContactFlowLauncher unblocks them.
        contactStore.loadBlackList(ContactFlowLauncher.completion(context) {
            val blocked = contactStore.state.blackList.value
            val builder = AlertDialog.Builder(context).setTitle(R.string.contact_list_blacklist)
            if (blocked.isEmpty()) {
                builder.setMessage(R.string.contact_list_blacklist_empty)
            } else {
                builder.setItems(blocked.map { it.getDisplayName() }.toTypedArray()) { _, which -> confirmUnblock(blocked[which]) }
            }
            builder.setNegativeButton(android.R.string.cancel, null).show()
        })
    }

    private fun confirmUnblock(contact: ContactInfo) {
        AlertDialog.Builder(context)
            .setTitle(contact.getDisplayName())
            .setPositiveButton(R.string.contact_list_unblock) { _, _ -> ContactFlowLauncher.unblock(context, contact, contactStore) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        /**
         * Every holder has the same four children in a fixed order: avatar, icon, a text column
         * with title and subtitle, and badge. onBindViewHolder reads them by these positions, so
         * both methods must change together.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val density = parent.resources.displayMetrics.density
            val row = LinearLayout(parent.context).apply {
                gravity = Gravity.CENTER_VERTICAL
                val pad = (16 * density).toInt()
                setPadding(pad, (10 * density).toInt(), pad, (10 * density).toInt())
                layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            }
            val size = (40 * density).toInt()
            row.addView(Avatar(parent.context), LinearLayout.LayoutParams(size, size))
            row.addView(ImageView(parent.context), LinearLayout.LayoutParams(size, size))
            row.addView(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(parent.context).apply { textSize = 16f })
                addView(TextView(parent.context).apply { textSize = 12f })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = (12 * density).toInt() })
            row.addView(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 11f
                minWidth = (18 * density).toInt()
                // A radius of 9 dp, half the 18 dp minimum width, rounds a one-digit badge into a
                // circle.
                background = GradientDrawable().apply { cornerRadius = 9 * density }
            })
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = rows[position]
            val colors = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
            val row = holder.itemView as LinearLayout
            val avatar = row.getChildAt(0) as Avatar
            val icon = row.getChildAt(1) as ImageView
            val texts = row.getChildAt(2) as LinearLayout
            val badge = row.getChildAt(3) as TextView
            // Only a shortcut with a non-zero icon resource swaps the avatar for the icon. Friend
            // rows and icon-less shortcuts show the avatar.
            val usesIcon = item.isShortcut && item.iconResID != 0
            avatar.visibility = if (usesIcon) View.GONE else View.VISIBLE
            icon.visibility = if (usesIcon) View.VISIBLE else View.GONE
            if (usesIcon) icon.setImageResource(item.iconResID)
            // The tile colour applies only to shortcut rows and only when branded. Otherwise the
            // icon background is cleared, which also removes a colour left on a recycled holder.
            val tile = if (item.isShortcut && brandedShortcuts) colors.buttonColorPrimaryDefault else null
            avatar.setContent(Avatar.AvatarContent.Image(item.avatar, item.title))
            // The avatar is tinted only if its background is a GradientDrawable.
            if (tile != null) (avatar.background as? GradientDrawable)?.setColor(tile)
            icon.background = tile?.let { GradientDrawable().apply { setColor(it) } }
            (texts.getChildAt(0) as TextView).apply {
                text = item.title
                setTextColor(colors.textColorPrimary)
            }
            (texts.getChildAt(1) as TextView).apply {
                text = item.subtitle
                visibility = if (item.subtitle == null) View.GONE else View.VISIBLE
                setTextColor(colors.textColorSecondary)
            }
            badge.visibility = if (item.badge > 0) View.VISIBLE else View.GONE
            // Counts above 99 show as "99+", so 150 shows "99+", and at 0 or below the badge is
            // hidden.
            badge.text = if (item.badge > 99) "99+" else item.badge.toString()
            (badge.background as GradientDrawable).setColor(colors.textColorError)
            row.setOnClickListener { item.onClick() }
        }
    }

    companion object {
        /**
         * Calls onChange with the shared store's unread friend-application count now and on every
         * change, on the main thread, until the returned Runnable is run.
         */
        @JvmStatic
        fun observeFriendApplicationUnreadCount(context: Context, onChange: (Int) -> Unit): Runnable {
            val store = ContactStore.shared
            // Collects in a new main-thread scope that only the returned Runnable cancels, so
            // callers must run it to stop the callbacks.
            val job = CoroutineScope(Dispatchers.Main.immediate).launch {
                store.state.friendApplicationUnreadCount.collect { onChange(it) }
            }
            // Starts a load of friend applications through the shared store, so the count the
            // collector sees is refreshed.
            store.loadFriendApplications(null)
            return Runnable { job.cancel() }
        }
    }
}
