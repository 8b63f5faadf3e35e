package io.trtc.tuikit.chat.uikit.components.userpicker.ui

import android.app.AlertDialog
import android.content.Context
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.userpicker.model.UserPickerData

/**
 * Multi-choice list of users. Confirm hands back the chosen originals in list order; an empty
 * choice is only confirmed when allowEmptyConfirm is set or in picker mode with preselected users.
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
    private var dialog: AlertDialog? = null
    private val checked = BooleanArray(candidates.size) { candidates[it].userID in preSelectedIDs }

    fun show() {
        val built = AlertDialog.Builder(context)
            .setTitle(title)
            .setMultiChoiceItems(candidates.map { it.displayName }.toTypedArray(), checked) { d, which, isChecked ->
                if (isChecked && checked.count { it } > maxSelection) {
                    checked[which] = false
                    (d as AlertDialog).listView.setItemChecked(which, false)
                } else {
                    checked[which] = isChecked
                }
            }
            .setPositiveButton(context.getString(R.string.uikit_confirm)) { _, _ ->
                val chosen = candidates.filterIndexed { i, _ -> checked[i] }.map { it.originalItem }
                if (chosen.isNotEmpty() || allowEmptyConfirm || (isPickerMode && preSelectedIDs.isNotEmpty())) {
                    onConfirm(chosen)
                }
            }
            .setNegativeButton(context.getString(R.string.uikit_cancel), null)
            .create()
        built.show()
        dialog = built
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
