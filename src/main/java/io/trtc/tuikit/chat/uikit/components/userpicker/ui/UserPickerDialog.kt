package io.trtc.tuikit.chat.uikit.components.userpicker.ui

import android.app.AlertDialog
import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData

/**
 * Picks up to maxSelection users (one: a single-choice list). Confirm hands back the picked
 * users' originalData in list order; an empty pick is handed back only when allowEmptyConfirm.
 */
class UserPickerDialog<T>(
    private val context: Context,
    private val title: String,
    private val allUsers: List<UserPickerData<T>>,
    private val maxSelection: Int = Int.MAX_VALUE,
    preSelectedUserIds: List<String> = emptyList(),
    private val allowEmptyConfirm: Boolean = false,
    private val onConfirm: (List<T>) -> Unit,
) {
    private val checked = BooleanArray(allUsers.size) { allUsers[it].userId in preSelectedUserIds }
    private var dialog: AlertDialog? = null

    fun show() {
        val names = allUsers.map { it.displayName }.toTypedArray()
        val builder = AlertDialog.Builder(context).setTitle(title)
        if (allUsers.isEmpty()) {
            builder.setMessage(R.string.user_picker_empty)
        } else if (maxSelection == 1) {
            builder.setSingleChoiceItems(names, checked.indexOf(true)) { _, which ->
                checked.fill(false)
                checked[which] = true
            }
        } else {
            builder.setMultiChoiceItems(names, checked.copyOf()) { d, which, isChecked ->
                if (isChecked && checked.count { it } >= maxSelection) {
                    (d as AlertDialog).listView.setItemChecked(which, false)
                    AtomicToast.show(context, context.getString(R.string.user_picker_too_many, maxSelection))
                } else {
                    checked[which] = isChecked
                }
            }
        }
        builder.setPositiveButton(R.string.user_picker_confirm) { _, _ ->
            val picked = allUsers.filterIndexed { index, _ -> checked[index] }.map { it.originalData }
            if (picked.isNotEmpty() || allowEmptyConfirm) onConfirm(picked)
        }
        builder.setNegativeButton(R.string.user_picker_cancel, null)
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        /** The picker under the names the group-member picker uses; isPickerMode keeps empty picks out. */
        operator fun <T> invoke(
            context: Context,
            title: String,
            candidates: List<UserPickerData<T>>,
            maxSelection: Int,
            preSelectedIDs: List<String>,
            isPickerMode: Boolean,
            onConfirm: (List<T>) -> Unit,
        ) = UserPickerDialog(context, title, candidates, maxSelection, preSelectedIDs, !isPickerMode, onConfirm)
    }
}
