package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.app.AlertDialog
import android.widget.EditText
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.R

/**
 * @mentions in a group: typing "@" opens a member picker, the chosen member's name is written
 * after the "@", and the mentioned user IDs are those whose "@name" is still in the text when it
 * is sent. "@All members" mentions every member listed.
 */
class MentionController internal constructor(
    private val editText: EditText,
    private val loadMembers: ((List<GroupMember>) -> Unit) -> Unit,
) {
    private val mentions = linkedMapOf<String, List<String>>()
    var enabled = false

    /** Called after the user typed [inserted] at [start]. */
    fun onTextInserted(start: Int, inserted: CharSequence) {
        if (!enabled || inserted.toString() != "@") return
        loadMembers { members -> showPicker(start, members) }
    }

    private fun showPicker(atIndex: Int, members: List<GroupMember>) {
        val context = editText.context
        val self = com.tencent.imsdk.v2.V2TIMManager.getInstance().loginUser
        val candidates = members.filter { it.userID != self }
        val names = listOf(context.getString(R.string.message_input_mention_all)) + candidates.map(::displayName)
        AlertDialog.Builder(context)
            .setTitle(R.string.message_input_mention_title)
            .setItems(names.toTypedArray()) { _, which ->
                if (which == 0) insert(atIndex, names[0], candidates.map { it.userID })
                else insert(atIndex, names[which], listOf(candidates[which - 1].userID))
            }
            .show()
    }

    /** Writes "name " after the "@" typed at [atIndex]. */
    fun insert(atIndex: Int, name: String, userIDs: List<String>) {
        val text = editText.text ?: return
        val at = atIndex.coerceIn(0, text.length)
        val hasAt = at < text.length && text[at] == '@'
        val insertion = (if (hasAt) "" else "@") + "$name "
        val position = if (hasAt) at + 1 else at
        text.insert(position, insertion)
        editText.setSelection((position + insertion.length).coerceAtMost(text.length))
        mentions["@$name"] = userIDs
    }

    /** The IDs mentioned in [text]. */
    fun mentionedUserIDs(text: String): List<String> {
        var rest = text
        val present = mentions.keys.sortedByDescending { it.length }.filter { key ->
            rest.contains(key).also { if (it) rest = rest.replace(key, "\n") }
        }.toSet()
        return mentions.filterKeys { it in present }.values.flatten().distinct()
    }

    fun clear() {
        mentions.clear()
    }

    /**
     * A long press on a sender in the list ({"event": "onUserLongPress", "userID", "name"})
     * mentions that sender; other events are left to the input.
     */
    fun handleMessageListEvent(event: Map<String, Any?>): Boolean {
        if (!enabled || event["event"] != "onUserLongPress") return false
        val userID = event["userID"] as? String ?: return false
        val name = event["name"] as? String ?: userID
        insert(editText.selectionEnd.coerceAtLeast(0), name, listOf(userID))
        return true
    }

    private fun displayName(member: GroupMember): String =
        member.nameCard?.takeIf { it.isNotEmpty() }
            ?: member.friendRemark?.takeIf { it.isNotEmpty() }
            ?: member.nickname?.takeIf { it.isNotEmpty() }
            ?: member.userID
}
