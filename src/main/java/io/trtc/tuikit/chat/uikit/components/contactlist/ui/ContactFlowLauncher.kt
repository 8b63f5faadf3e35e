/*
 * Runs the contact dialogs as chains of callbacks. Friend-based flows first load the friend list
 * through the contact store, open a picker and hand the result on as a conversation ID. ID-based
 * flows ask for text in an AlertDialog and send a request. Store calls made through completion
 * turn a failure into an error toast with its code and description, so the success lambdas only
 * ever see success. Unblocking reloads the friend list to decide which result to show.
 */
package io.trtc.tuikit.chat.uikit.components.contactlist.ui

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.group.CreateGroupCompletionHandler
import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupStore
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.common.getDisplayName
import io.trtc.tuikit.chat.uikit.components.contactlist.utils.UnblockedContactState
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData
import io.trtc.tuikit.chat.uikit.components.userpicker.ui.UserPickerDialog

/**
 * The contact flows: start a 1:1 chat or create a group from picked friends, add a friend or
 * join a group by ID, and the outcome of unblocking someone. Failures show as a toast.
 */
object ContactFlowLauncher {
    /**
     * Caps how many picked names go into the default group name. Picking Ann, Bob, Cy and Dee
     * suggests "Ann、Bob、Cy".
     */
    private const val GROUP_NAME_MAX_MEMBERS = 3

    /** Picks one friend; onConversation gets "c2c_<userID>". */
    @JvmStatic
    fun showStartSingleChatPage(
        context: Context,
        contactStore: ContactStore,
        groupStore: GroupStore,
        onConversation: (String) -> Unit,
    ) {
        // Passes 1 as maxSelection and takes the first picked friend, whose user ID becomes
        // "c2c_<userID>".
        pickFriends(context, contactStore, R.string.contact_list_start_chat, 1) { picked ->
            onConversation(ConversationIDUtil.fromUser(picked.first().userID))
        }
    }

    /** Picks friends, asks for a name (the picked names by default), creates a work group with them. */
    @JvmStatic
    fun showCreateGroupChatPage(
        context: Context,
        contactStore: ContactStore,
        groupStore: GroupStore,
        onConversation: (String) -> Unit,
    ) {
        // Int.MAX_VALUE as maxSelection puts no practical limit on how many friends are picked.
        pickFriends(context, contactStore, R.string.contact_list_create_group, Int.MAX_VALUE) { picked ->
            val defaultName = picked.take(GROUP_NAME_MAX_MEMBERS).joinToString("、") { it.getDisplayName() }
            // The dialog starts with the default name filled in. The user may edit it, and a blank
            // answer creates nothing.
            askText(context, R.string.contact_list_create_group, R.string.contact_list_group_name_hint, defaultName, InputType.TYPE_CLASS_TEXT) { name ->
                val params = GroupCreateParams(groupType = GroupType.WORK, groupName = name, memberList = picked.map { it.userID })
                groupStore.createGroup(params, object : CreateGroupCompletionHandler {
                    override fun onSuccess(groupID: String) {
                        // The new group's ID is turned into "group_<groupID>" so the caller opens
                        // it like any other conversation.
                        onConversation(ConversationIDUtil.fromGroup(groupID))
                    }

                    override fun onFailure(code: Int, desc: String) {
                        showFailure(context, code, desc)
                    }
                })
            }
        }
    }

    @JvmStatic
    fun showAddFriendPage(context: Context, contactStore: ContactStore, groupStore: GroupStore) {
        // The trimmed text is used as the user ID as it stands, with null for the other two
        // addFriend arguments.
        askText(context, R.string.contact_list_add_friend, R.string.contact_list_add_friend_hint, "", InputType.TYPE_CLASS_TEXT) { userID ->
            contactStore.addFriend(userID, null, null, completion(context) {
                AtomicToast.show(context, context.getString(R.string.contact_list_add_friend_sent), AtomicToast.Style.SUCCESS)
            })
        }
    }

    @JvmStatic
    fun showAddGroupPage(context: Context, contactStore: ContactStore, groupStore: GroupStore) {
        // The trimmed text is taken as the group ID, and the success toast confirms only that the
        // call completed.
        askText(context, R.string.contact_list_add_group, R.string.contact_list_add_group_hint, "", InputType.TYPE_CLASS_TEXT) { groupID ->
            groupStore.joinGroup(groupID, null, completion(context) {
                AtomicToast.show(context, context.getString(R.string.contact_list_add_group_sent), AtomicToast.Style.SUCCESS)
            })
        }
    }

    /** A former friend may be added again; one still a friend just gets a note. */
    @JvmStatic
    fun showUnblockResult(context: Context, contact: ContactInfo, contactStore: ContactStore, state: UnblockedContactState) {
        // Both unblock below and C2CChatSettingViewModel.setBlacklist produce this state from a
        // friend check.
        when (state) {
            UnblockedContactState.STILL_FRIEND ->
                AtomicToast.show(context, context.getString(R.string.contact_list_blacklist_unblocked), AtomicToast.Style.SUCCESS)
            // A former friend gets a dialog titled with their display name that offers to send a
            // new friend request. Cancel does nothing.
            UnblockedContactState.NOT_FRIEND -> AlertDialog.Builder(context)
                .setTitle(contact.getDisplayName())
                .setMessage(R.string.contact_list_blacklist_unblocked_add_friend)
                .setPositiveButton(R.string.contact_list_add_friend) { _, _ ->
                    contactStore.addFriend(contact.userID, null, null, completion(context) {
                        AtomicToast.show(context, context.getString(R.string.contact_list_add_friend_sent), AtomicToast.Style.SUCCESS)
                    })
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /** Takes the contact off the blacklist and shows the outcome. */
    internal fun unblock(context: Context, contact: ContactInfo, contactStore: ContactStore) {
        // Runs in order: remove from the blacklist, reload the blacklist without waiting, then
        // reload friends and decide from the fresh list whether the contact is still a friend. A
        // failure in the remove or the friend reload stops the chain with a toast.
        contactStore.removeFromBlacklist(contact.userID, completion(context) {
            contactStore.loadBlackList(null)
            contactStore.loadFriends(completion(context) {
                val isFriend = contactStore.state.friendList.value.any { it.userID == contact.userID }
                showUnblockResult(context, contact, contactStore, if (isFriend) UnblockedContactState.STILL_FRIEND else UnblockedContactState.NOT_FRIEND)
            })
        })
    }

    /**
     * Shared by this object and ContactListView. The success lambda runs only on success, and a
     * failure shows the error toast instead.
     */
    internal fun completion(context: Context, onSuccess: () -> Unit) = object : CompletionHandler {
        override fun onSuccess() = onSuccess()

        override fun onFailure(code: Int, desc: String) = showFailure(context, code, desc)
    }

    private fun showFailure(context: Context, code: Int, desc: String) {
        AtomicToast.show(context, context.getString(R.string.contact_list_failed, code, desc), AtomicToast.Style.ERROR)
    }

    private fun pickFriends(
        context: Context,
        contactStore: ContactStore,
        titleResID: Int,
        maxSelection: Int,
        onPicked: (List<ContactInfo>) -> Unit,
    ) {
        contactStore.loadFriends(completion(context) {
            // Friends are loaded first so the picker sees current ones, sorted by display name
            // ignoring case. Each candidate keeps its ContactInfo as data.
            val friends = contactStore.state.friendList.value.sortedBy { it.getDisplayName().lowercase() }
            UserPickerDialog(
                context = context,
                title = context.getString(titleResID),
                candidates = friends.map { UserPickerData(it.userID, it.getDisplayName(), it.avatarURL, it) },
                maxSelection = maxSelection,
                onConfirm = onPicked,
            ).show()
        })
    }

    private fun askText(context: Context, titleResID: Int, hintResID: Int, initial: String, inputType: Int, onText: (String) -> Unit) {
        val input = EditText(context).apply {
            setHint(hintResID)
            setText(initial)
            this.inputType = inputType
        }
        AlertDialog.Builder(context)
            .setTitle(titleResID)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val text = input.text.toString().trim()
                // The text is trimmed, and an empty result closes the dialog without calling
                // onText, so callers never get blank input.
                if (text.isNotEmpty()) onText(text)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
