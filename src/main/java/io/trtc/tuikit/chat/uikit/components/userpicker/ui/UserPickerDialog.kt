package io.trtc.tuikit.chat.uikit.components.userpicker.ui

import android.app.AlertDialog
import android.content.Context
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData

/**
 * Picks up to maxSelection users (one: a single-choice list). Confirm hands back the picked
 * users' originals in list order; an empty pick is handed back only when allowEmptyConfirm is set,
 * or in picker mode when users were preselected (so all of them can be taken off).
 */
class UserPickerDialog<T>(
    private val context: Context,
    private val title: String,
    private val candidates: List<UserPickerData<T>>,
    private val maxSelection: Int = Int.MAX_VALUE,
    private val preSelectedIDs: List<String> = emptyList(),
    private val isPickerMode: Boolean = true,
    private val allowEmptyConfirm: Boolean = false,
    private val onConfirm: (List<T>) -> Unit,
) {
    private val checked = BooleanArray(candidates.size) { candidates[it].userID in preSelectedIDs }
    private var dialog: AlertDialog? = null

    fun show() {
        val names = candidates.map { it.displayName }.toTypedArray()
        val builder = AlertDialog.Builder(context).setTitle(title)
        if (candidates.isEmpty()) {
            builder.setMessage(R.string.user_picker_empty)
        } else if (maxSelection == 1) {
            builder.setSingleChoiceItems(names, checked.indexOf(true)) { _, which ->
                checked.fill(false)
                checked[which] = true
            }
        } else {
            // The builder gets its own copy: it writes a tap into its array before the listener runs.
            builder.setMultiChoiceItems(names, checked.copyOf()) { d, which, isChecked ->
                if (isChecked && checked.count { it } >= maxSelection) {
                    (d as AlertDialog).listView.setItemChecked(which, false)
                    AtomicToast.show(context, context.getString(R.string.user_picker_too_many, maxSelection))
                } else {
                    checked[which] = isChecked
                }
            }
        }
        builder.setPositiveButton(R.string.uikit_confirm) { _, _ ->
            val picked = candidates.filterIndexed { index, _ -> checked[index] }.map { it.originalItem }
            val emptyAllowed = allowEmptyConfirm || (isPickerMode && preSelectedIDs.isNotEmpty())
            if (picked.isNotEmpty() || emptyAllowed) onConfirm(picked)
        }
        builder.setNegativeButton(R.string.uikit_cancel, null)
        dialog = builder.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
