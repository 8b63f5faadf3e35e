/*
 * Builds the group settings page once in init, then setup binds it to one group: it swaps in a
 * fresh view model, wires each row's listener to it and renders its state with refreshViewState.
 * Listeners read the view model's values at tap time, so permission checks follow later role or
 * group type changes. Live updates come only from collectors that bind starts in a coroutine scope
 * while the view is attached; detaching cancels that scope and attaching starts a new one. Results
 * from the view model and the contact store are posted back to the view before they touch the UI
 * or the host callbacks.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.group.GroupInviteOption
import io.trtc.tuikit.atomicxcore.api.group.GroupJoinOption
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.GroupChatSettingConfig
import io.trtc.tuikit.chat.uikit.components.chatsetting.model.GroupChatSettingItemContext
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupMemberActionPolicy
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermissionManager
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.isMuted
import io.trtc.tuikit.chat.uikit.components.common.getDisplayName
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore
import io.trtc.tuikit.chat.uikit.components.widgets.ActionItem
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Settings page of a group chat: avatar, name, ID, notice, members (more, tap hands the member to
 * the host, long press manages), add and remove members, group management (mute all, muted
 * members, admins), join and invite methods, own name card, do-not-disturb, pin, background,
 * invite cards (handed to the host), clear history, quit and dismiss. Rows the user may not use
 * are hidden, by the group type and the user's role.
 */
class GroupChatSettingView(context: Context) : ScrollView(context) {
    /**
     * Replaced on every setup call and null until the first one, so the methods that read it
     * return early before that.
     */
    var viewModel: GroupChatSettingViewModel? = null
        private set
    /**
     * Read by refreshViewState to show the share row, so set it before setup or refresh again
     * after setting it.
     */
    var onShareGroupCard: (() -> Unit)? = null
    /**
     * Also gates the review row, which refreshViewState shows only when this is set and the user
     * is not a plain member.
     */
    var onReviewGroupCards: (() -> Unit)? = null
    var removeMemberDialog: GroupMemberPickerDialog? = null
    private var onMemberClick: ((GroupMember) -> Unit)? = null
    private var onGroupExit: (() -> Unit)? = null
    /**
     * Null while detached; bind creates it and onDetachedFromWindow cancels it, so work launched
     * here, such as loading more members, stops with the view.
     */
    private var scope: CoroutineScope? = null
    /**
     * Starts from the theme that is current at construction; applyThemeColors replaces it, and
     * refreshViewState uses it to color the member rows it builds.
     */
    private var colors: ColorTokens = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color

    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    internal val avatarView = Avatar(context)
    internal val nameRow = SettingRowNavigate(context)
    internal val idRow = SettingRowNavigate(context)
    internal val noticeRow = SettingRowNavigate(context)
    internal val membersTitle = TextView(context)
    internal val memberContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    internal val moreMembersButton = SettingRowButton(context)
    internal val addMemberButton = SettingRowButton(context)
    internal val removeMemberButton = SettingRowButton(context)
    internal val managementRow = SettingRowNavigate(context)
    internal val joinMethodRow = SettingRowNavigate(context)
    internal val inviteMethodRow = SettingRowNavigate(context)
    internal val nameCardRow = SettingRowNavigate(context)
    internal val doNotDisturbRow = SettingRowToggle(context)
    internal val pinRow = SettingRowToggle(context)
    internal val backgroundRow = SettingRowNavigate(context)
    internal val shareCardRow = SettingRowNavigate(context)
    internal val reviewCardsRow = SettingRowNavigate(context)
    internal val clearHistoryButton = SettingRowButton(context)
    internal val quitButton = SettingRowButton(context)
    internal val dismissButton = SettingRowButton(context)

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // 64 dp in pixels; at density 3 this gives a 192 px square with a 48 px top margin.
        val size = (64 * resources.displayMetrics.density).toInt()
        content.addView(avatarView, LinearLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = size / 4
        })
        nameRow.setTitle(context.getString(R.string.chat_setting_group_name))
        idRow.setTitle(context.getString(R.string.chat_setting_group_id))
        noticeRow.setTitle(context.getString(R.string.chat_setting_group_notice))
        moreMembersButton.text = context.getString(R.string.chat_setting_more_members)
        addMemberButton.text = context.getString(R.string.chat_setting_add_member)
        removeMemberButton.text = context.getString(R.string.chat_setting_delete_member)
        managementRow.setTitle(context.getString(R.string.chat_setting_group_management))
        joinMethodRow.setTitle(context.getString(R.string.chat_setting_join_method))
        inviteMethodRow.setTitle(context.getString(R.string.chat_setting_invite_method))
        nameCardRow.setTitle(context.getString(R.string.chat_setting_my_name_card))
        doNotDisturbRow.setTitle(context.getString(R.string.chat_setting_do_not_disturb))
        pinRow.setTitle(context.getString(R.string.chat_setting_pin))
        backgroundRow.setTitle(context.getString(R.string.chat_setting_background))
        shareCardRow.setTitle(context.getString(R.string.chat_setting_share_group_card))
        reviewCardsRow.setTitle(context.getString(R.string.chat_setting_review_group_cards))
        clearHistoryButton.text = context.getString(R.string.chat_setting_clear_history)
        quitButton.text = context.getString(R.string.chat_setting_quit_group)
        dismissButton.text = context.getString(R.string.chat_setting_dismiss_group)
        val pad = (14 * resources.displayMetrics.density).toInt()
        membersTitle.setPadding(pad, pad, pad, pad / 2)
        // Rows are added in this order below the avatar, which is the order they appear on the
        // page; member rows go inside memberContainer later.
        for (row in listOf(
            nameRow, idRow, noticeRow, membersTitle, memberContainer, moreMembersButton, addMemberButton,
            removeMemberButton, managementRow, joinMethodRow, inviteMethodRow, nameCardRow, doNotDisturbRow,
            pinRow, backgroundRow, shareCardRow, reviewCardsRow, clearHistoryButton, quitButton, dismissButton,
        )) {
            content.addView(row)
        }
        // Colors the fixed rows at once; member rows get their colors when refreshViewState builds
        // them.
        applyThemeColors(colors)
    }

    /**
     * Binds the page to [groupID]. A tapped member goes to [onMemberClick]; [onGroupExit] runs
     * after the user quit or dismissed the group.
     */
    fun setup(
        groupID: String,
        onMemberClick: ((GroupMember) -> Unit)?,
        onGroupExit: (() -> Unit)?,
        config: GroupChatSettingConfig,
    ) {
        this.onMemberClick = onMemberClick
        this.onGroupExit = onGroupExit
        // The old view model is released before the new one replaces it, so calling setup again
        // for another group leaves nothing of the first one running.
        viewModel?.release()
        val vm = GroupChatSettingViewModel(groupID, MmkvChatBackgroundStore(context))
        viewModel = vm
        // avatarPickerAction() yields a function that is invoked at once on each tap;
        // copyIdAction, groupManagementAction and the other action calls below are used the same
        // way.
        avatarView.setOnClickListener { avatarPickerAction()() }
        nameRow.setOnClickListener {
            // Checked at tap time against the current group type and role, because both may still
            // change after load.
            if (can(vm, GroupPermission.SET_GROUP_NAME)) {
                showTextInputDialog(context, context.getString(R.string.chat_setting_group_name), vm.groupName.value, vm.groupNameSetter())
            }
        }
        idRow.setOnClickListener { copyIdAction()() }
        noticeRow.setOnClickListener {
            if (can(vm, GroupPermission.SET_GROUP_NOTIFICATION)) {
                showTextInputDialog(context, context.getString(R.string.chat_setting_group_notice), vm.notification.value) {
                    vm.setGroupNotification(it)
                }
            }
        }
        // Does nothing while detached, because scope is null then.
        moreMembersButton.setOnClickListener { scope?.launch { vm.loadMoreMembers() } }
        addMemberButton.setOnClickListener { showAddMemberPicker(vm) }
        removeMemberButton.setOnClickListener { RemoveMemberDialogHandler(this, vm)() }
        managementRow.setOnClickListener { groupManagementAction()(vm) }
        joinMethodRow.setOnClickListener { joinMethodAction()(vm) }
        inviteMethodRow.setOnClickListener { inviteMethodAction()(vm) }
        nameCardRow.setOnClickListener {
            showTextInputDialog(context, context.getString(R.string.chat_setting_my_name_card), vm.selfNameCard.value) {
                vm.setSelfNameCard(it)
            }
        }
        // onToggle fires only on the user's taps, so refreshViewState setting these switches does
        // not call back into the view model.
        doNotDisturbRow.onToggle = { vm.setNotDisturb(it) }
        pinRow.onToggle = { vm.setPinned(it) }
        backgroundRow.setOnClickListener { chatBackgroundPickerAction()(vm) }
        shareCardRow.setOnClickListener { onShareGroupCard?.invoke() }
        reviewCardsRow.setOnClickListener { onReviewGroupCards?.invoke() }
        clearHistoryButton.setOnClickListener {
            showConfirmDialog(context, context.getString(R.string.chat_setting_clear_group_history_messages_tips), true) {
                vm.clearChatHistory()
            }
        }
        quitButton.setOnClickListener {
            showConfirmDialog(context, context.getString(R.string.chat_setting_quit_group_tips), true) {
                // On success exitHandler posts onGroupExit to the view; on failure errorToast
                // shows the error description.
                vm.quitGroup(exitHandler(), errorToast())
            }
        }
        dismissButton.setOnClickListener {
            showConfirmDialog(context, context.getString(R.string.chat_setting_dismiss_group_tips), true) {
                vm.dismissGroup(exitHandler(), errorToast())
            }
        }
        // Load starts before the first refresh, so this refresh shows whatever the new view model
        // holds at that moment; later values arrive through the collectors that bind starts.
        vm.load()
        refreshViewState()
        // When the view is not yet attached, onAttachedToWindow calls bind instead, so collectors
        // never run for a detached view.
        if (isAttachedToWindow) bind()
    }

    /**
     * Posting moves the callback onto the view's UI thread and reads onGroupExit only when it
     * runs.
     */
    private fun exitHandler(): () -> Unit = { post { onGroupExit?.invoke() } }

    /**
     * The error code is ignored; only the description is shown, and on the UI thread.
     */
    private fun errorToast(): (Int, String) -> Unit = { _, desc -> post { AtomicToast.show(context, desc, AtomicToast.Style.ERROR) } }

    /**
     * Takes the group type and role from the view model on each call, so the result follows their
     * latest values.
     */
    private fun can(vm: GroupChatSettingViewModel, permission: GroupPermission): Boolean =
        permissionChecker()(vm.groupType.value, vm.selfRole.value, permission)

    fun canPerformAction(groupType: GroupType, role: GroupMemberRole, permission: GroupPermission): Boolean =
        GroupPermissionManager.canPerformAction(groupType, role, permission)

    /** Shows the current state of the view model; rows the user may not use are hidden. */
    fun refreshViewState() {
        // Nothing is shown before setup.
        val vm = viewModel ?: return
        // A group with an empty name falls back to its ID for the avatar's text.
        avatarView.setContent(Avatar.AvatarContent.Image(vm.avatarURL.value, vm.groupName.value.ifEmpty { vm.groupID }))
        nameRow.setValue(vm.groupName.value)
        idRow.setValue(vm.groupID)
        noticeRow.setValue(vm.notification.value)
        membersTitle.text = context.getString(R.string.chat_setting_group_members, vm.memberCount.value)
        // All member rows are dropped and rebuilt from memberList on each refresh, so the page
        // mirrors that list's current contents and order.
        memberContainer.removeAllViews()
        // Fetched once and shared by every row's click listener.
        val openInfo = memberInfoAction()
        for (member in vm.memberList.value) {
            memberContainer.addView(SettingRowNavigate(context).apply {
                setTitle(member.getDisplayName())
                setValue(memberLabel(member))
                titleView.setTextColor(colors.textColorPrimary)
                valueView.setTextColor(colors.textColorSecondary)
                setBackgroundColor(colors.bgColorDefault)
                setOnClickListener { openInfo(member) }
                // Returning true consumes the long press, so the tap listener does not also fire.
                setOnLongClickListener { showMemberActions(vm, member); true }
            })
        }
        // Each row below is shown or hidden by a check made now, so a role change shows only after
        // the next refresh.
        moreMembersButton.visibility = visibleIf(vm.hasMoreMembers.value)
        addMemberButton.visibility = visibleIf(can(vm, GroupPermission.ADD_GROUP_MEMBER))
        removeMemberButton.visibility = visibleIf(can(vm, GroupPermission.REMOVE_GROUP_MEMBER))
        // The management row is gated on the mute-all permission; the admins entry inside it has
        // its own check.
        managementRow.visibility = visibleIf(can(vm, GroupPermission.MUTE_ALL_MEMBERS))
        joinMethodRow.visibility = visibleIf(can(vm, GroupPermission.SET_JOIN_GROUP_APPROVAL_TYPE))
        joinMethodRow.setValue(joinOptionLabel(vm.joinGroupApprovalType.value))
        inviteMethodRow.visibility = visibleIf(can(vm, GroupPermission.SET_INVITE_TO_GROUP_APPROVAL_TYPE))
        inviteMethodRow.setValue(inviteOptionLabel(vm.inviteToGroupApprovalType.value))
        nameCardRow.setValue(vm.selfNameCard.value)
        doNotDisturbRow.setChecked(vm.isNotDisturb.value)
        pinRow.setChecked(vm.isPinned.value)
        // A null or empty URI counts as the default background.
        backgroundRow.setValue(
            context.getString(if (vm.chatBackgroundImageUri.value.isNullOrEmpty()) R.string.chat_setting_background_default else R.string.chat_setting_background_custom)
        )
        shareCardRow.visibility = visibleIf(onShareGroupCard != null)
        // Owners and admins see the review row; plain members never do, even when the callback is
        // set.
        reviewCardsRow.visibility = visibleIf(onReviewGroupCards != null && vm.selfRole.value != GroupMemberRole.MEMBER)
        quitButton.visibility = visibleIf(can(vm, GroupPermission.QUIT_GROUP))
        dismissButton.visibility = visibleIf(can(vm, GroupPermission.DISMISS_GROUP))
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

    /**
     * Joins the role and muted labels with a space and drops an empty role. A muted admin reads as
     * the admin label, a space and the muted label. A muted plain member reads as the muted label
     * alone, and an unmuted plain member as an empty string.
     */
    private fun memberLabel(member: GroupMember): String {
        val role = when (member.role) {
            GroupMemberRole.OWNER -> context.getString(R.string.chat_setting_owner)
            GroupMemberRole.ADMIN -> context.getString(R.string.chat_setting_admin)
            else -> ""
        }
        return if (member.isMuted) listOf(role, context.getString(R.string.chat_setting_muted)).filter { it.isNotEmpty() }.joinToString(" ") else role
    }

    /**
     * Every option other than ANY and AUTH gets the forbid label.
     */
    private fun joinOptionLabel(option: GroupJoinOption) = context.getString(
        when (option) {
            GroupJoinOption.ANY -> R.string.chat_setting_join_any
            GroupJoinOption.AUTH -> R.string.chat_setting_join_auth
            else -> R.string.chat_setting_join_forbid
        }
    )

    private fun inviteOptionLabel(option: GroupInviteOption) = context.getString(
        when (option) {
            GroupInviteOption.ANY -> R.string.chat_setting_invite_any
            GroupInviteOption.AUTH -> R.string.chat_setting_invite_auth
            else -> R.string.chat_setting_invite_forbid
        }
    )

    /** Long press on a member: view profile, set or cancel admin, remove, as the user may. */
    private fun showMemberActions(vm: GroupChatSettingViewModel, member: GroupMember) {
        val selfRole = vm.selfRole.value
        // Each item is paired with the handler it triggers, so the picked item can be mapped back
        // to its handler.
        val actions = mutableListOf<Pair<ActionItem, (GroupMember) -> Unit>>()
        actions += ActionItem(context.getString(R.string.chat_setting_view_profile)) to MemberListOpenInfoHandler(this)
        // The owner is never offered a role change; an admin gets cancel admin, and any other
        // member gets set admin.
        if (can(vm, GroupPermission.SET_GROUP_MEMBER_ROLE) && member.role != GroupMemberRole.OWNER) {
            actions += if (member.role == GroupMemberRole.ADMIN) {
                ActionItem(context.getString(R.string.chat_setting_cancel_admin)) to MemberListSetMemberHandler(vm)
            } else {
                ActionItem(context.getString(R.string.chat_setting_set_admin)) to MemberListSetAdminHandler(vm)
            }
        }
        // Filtering a one-member list tells whether the user's role may act on this member; an
        // empty result means it may not.
        val removable = GroupMemberActionPolicy.filterRemovableMembers(selfRole, listOf(member), GroupMember::role).isNotEmpty()
        if (can(vm, GroupPermission.REMOVE_GROUP_MEMBER) && removable) {
            actions += ActionItem(context.getString(R.string.chat_setting_delete_member), isDestructive = true) to MemberListDeleteHandler(vm)
        }
        // The match is by identity, which works because showActionSheet hands back the same
        // ActionItem objects it was given.
        showActionSheet(context, member.getDisplayName(), actions.map { it.first }) { picked ->
            actions.first { it.first === picked }.second(member)
        }
    }

    /**
     * Friends are loaded first; the picker is built on the UI thread after success.
     */
    private fun showAddMemberPicker(vm: GroupChatSettingViewModel) {
        val store = ContactStore.shared
        store.loadFriends(object : CompletionHandler {
            override fun onSuccess() {
                post {
                    // Only members already in memberList are excluded, so friends among members
                    // not yet loaded can still be offered.
                    val memberIDs = vm.memberList.value.map { it.userID }.toSet()
                    ContactPickerDialog(
                        context = context,
                        title = context.getString(R.string.chat_setting_add_member),
                        contacts = store.state.friendList.value.filter { it.userID !in memberIDs },
                        onConfirm = AddMemberSelectionHandler(vm),
                    ).show()
                }
            }

            // A failed friends load shows its description and opens no picker.
            override fun onFailure(code: Int, desc: String) {
                errorToast()(code, desc)
            }
        })
    }

    /**
     * Public, but it still checks the avatar permission and returns silently without it.
     */
    fun showGroupAvatarPicker() {
        val vm = viewModel ?: return
        if (!can(vm, GroupPermission.SET_GROUP_AVATAR)) return
        val urls = presetImageUris(context, GROUP_AVATAR_PRESETS)
        val handler = GroupAvatarSelectionHandler(vm)
        // Items are labeled 1 to 4, and the handler gets the zero-based position found by indexOf,
        // so picking the item labeled 2 passes index 1 with that item's URI.
        showActionSheet(
            context,
            context.getString(R.string.chat_setting_group_avatar),
            urls.mapIndexed { i, url -> ActionItem("${i + 1}", url) },
        ) { item -> handler(urls.indexOf(item.value), item.value as String) }
    }

    fun showChatBackgroundPicker(vm: GroupChatSettingViewModel) {
        showChatBackgroundChooser(context, ChatBackgroundHandler(vm))
    }

    /**
     * Needs a bound view model; the clip carries the group ID as plain text.
     */
    fun copyGroupID() {
        val vm = viewModel ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("groupID", vm.groupID))
        AtomicToast.show(context, context.getString(R.string.chat_setting_group_id_copied))
    }

    /** Mute all, muted members and (owner) admins. */
    fun showGroupManagement(vm: GroupChatSettingViewModel) {
        // The item context holds only the group ID and is passed to each entry built by
        // managerActionItem.
        val item = GroupChatSettingItemContext(vm.groupID)
        val panel = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val muteAll = SettingRowToggle(context).apply {
            setTitle(context.getString(R.string.chat_setting_mute_all))
            setChecked(vm.isAllMuted.value)
            // Only the user's flips reach the view model; failures show a toast.
            onToggle = { muted -> vm.muteAllMembers(muted, errorToast()) }
        }
        panel.addView(muteAll)
        panel.addView(managerActionItem(context.getString(R.string.chat_setting_muted_members)) { showMutedMembersPicker(vm) }(item))
        // Only users who may set member roles get the admins entry.
        if (can(vm, GroupPermission.SET_GROUP_MEMBER_ROLE)) {
            panel.addView(managerActionItem(context.getString(R.string.chat_setting_admins)) { showAdminsPicker(vm) }(item))
        }
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.chat_setting_group_management))
            .setView(panel)
            .setNegativeButton(context.getString(R.string.uikit_cancel), null)
            .show()
    }

    /** Picks who is muted among those the user may act on; a day's mute, or lifted when unpicked. */
    private fun showMutedMembersPicker(vm: GroupChatSettingViewModel) {
        // Candidates are only the members the user's role may act on, and the preselection is
        // those among them who are already muted.
        val candidates = GroupMemberActionPolicy.filterRemovableMembers(vm.selfRole.value, vm.memberList.value, GroupMember::role)
        val muted = candidates.filter { it.isMuted }.map { it.userID }
        // On confirm only the difference is sent: with a and b muted and b and c picked, c is
        // muted for MUTE_SECONDS, a gets a duration of 0, and b is left alone.
        GroupMemberPickerDialog(
            context = context,
            title = context.getString(R.string.chat_setting_muted_members),
            candidates = candidates,
            preSelectedMemberIDs = muted,
            onConfirm = { picked ->
                val pickedIDs = picked.map { it.userID }
                pickedIDs.filter { it !in muted }.forEach { vm.muteMember(it, MUTE_SECONDS, errorToast()) }
                muted.filter { it !in pickedIDs }.forEach { vm.muteMember(it, 0, errorToast()) }
            },
        ).show()
    }

    /** Picks the admins among all members but the owner. */
    private fun showAdminsPicker(vm: GroupChatSettingViewModel) {
        // The owner is never a candidate.
        val candidates = vm.memberList.value.filter { it.role != GroupMemberRole.OWNER }
        val admins = vm.adminList.value.map { it.userID }
        // On confirm, newly picked members become admins, and earlier admins left unpicked go back
        // to member only if they are among the candidates. With admins a and x, where x is not in
        // the loaded member list, and b picked, b becomes admin, a goes back to member and x is
        // left alone.
        GroupMemberPickerDialog(
            context = context,
            title = context.getString(R.string.chat_setting_admins),
            candidates = candidates,
            preSelectedMemberIDs = admins,
            onConfirm = { picked ->
                val pickedIDs = picked.map { it.userID }
                pickedIDs.filter { it !in admins }.forEach { vm.setMemberRole(it, GroupMemberRole.ADMIN, errorToast()) }
                admins.filter { it !in pickedIDs && candidates.any { c -> c.userID == it } }.forEach { vm.setMemberRole(it, GroupMemberRole.MEMBER, errorToast()) }
            },
        ).show()
    }

    fun showJoinMethodActionSheet(vm: GroupChatSettingViewModel) {
        // Options are listed in a fixed order, and each item carries its option as its value for
        // the selection handler.
        val items = listOf(GroupJoinOption.ANY, GroupJoinOption.AUTH, GroupJoinOption.FORBID).map { ActionItem(joinOptionLabel(it), it) }
        showActionSheet(context, context.getString(R.string.chat_setting_join_method), items, JoinMethodSelectionHandler(vm))
    }

    fun showInviteMethodActionSheet(vm: GroupChatSettingViewModel) {
        // Same shape as the join method sheet, with invite options.
        val items = listOf(GroupInviteOption.ANY, GroupInviteOption.AUTH, GroupInviteOption.FORBID).map { ActionItem(inviteOptionLabel(it), it) }
        showActionSheet(context, context.getString(R.string.chat_setting_invite_method), items, InviteMethodSelectionHandler(vm))
    }

    /**
     * Does nothing when setup got no member callback.
     */
    fun openMemberInfo(member: GroupMember) {
        onMemberClick?.invoke(member)
    }

    /**
     * Stores the tokens so that member rows built later match; toggle rows have no value text to
     * color.
     */
    fun applyThemeColors(colors: ColorTokens) {
        this.colors = colors
        setBackgroundColor(colors.bgColorOperate)
        membersTitle.setTextColor(colors.textColorSecondary)
        for (row in listOf(nameRow, idRow, noticeRow, managementRow, joinMethodRow, inviteMethodRow, nameCardRow, backgroundRow, shareCardRow, reviewCardsRow)) {
            row.setBackgroundColor(colors.bgColorDefault)
            row.titleView.setTextColor(colors.textColorPrimary)
            row.valueView.setTextColor(colors.textColorSecondary)
        }
        for (row in listOf(doNotDisturbRow, pinRow)) {
            row.setBackgroundColor(colors.bgColorDefault)
            row.titleView.setTextColor(colors.textColorPrimary)
        }
        for (button in listOf(moreMembersButton, addMemberButton, removeMemberButton)) {
            button.setBackgroundColor(colors.bgColorDefault)
            button.setTextColor(colors.textColorLink)
        }
        for (button in listOf(clearHistoryButton, quitButton, dismissButton)) {
            button.setBackgroundColor(colors.bgColorDefault)
            button.setTextColor(colors.textColorError)
        }
    }

    private fun bind() {
        val vm = viewModel ?: return
        // Cancelling the old scope first keeps a second bind, such as setup on an attached view,
        // from running two sets of collectors.
        scope?.cancel()
        // SupervisorJob keeps one failing collector from cancelling the others; Main.immediate
        // runs them on the main thread.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        s.launch { observeGroupState(vm) }
        // Each value collected from hasMoreMembers rebuilds the whole page through
        // refreshViewState.
        s.launch { vm.hasMoreMembers.collectLatest { refreshViewState() } }
        // Theme changes are followed for as long as the view stays attached.
        s.launch { ThemeStore.shared(context).themeState.collectLatest { applyThemeState(it) } }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bind()
    }

    override fun onDetachedFromWindow() {
        // Setting scope to null leaves the more-members button inert until the next attach.
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }

    private companion object {
        /**
         * One day in seconds, 24 × 60 × 60 = 86400, used as the mute duration; a duration of 0
         * lifts a mute.
         */
        const val MUTE_SECONDS = 24 * 60 * 60L
    }
}
