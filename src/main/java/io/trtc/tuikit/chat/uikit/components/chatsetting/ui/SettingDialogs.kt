package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.cancelButton
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.confirmButton
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.widgets.ActionItem

/** Asks for one line of text, prefilled with [initial]; confirm hands the text on. */
internal fun showTextInputDialog(context: Context, title: String, initial: String, onConfirm: (String) -> Unit) {
    val input = EditText(context).apply { setText(initial) }
    AlertDialog.Builder(context)
        .setTitle(title)
        .setView(input)
        .setPositiveButton(context.getString(R.string.uikit_confirm)) { _, _ -> onConfirm(input.text.toString()) }
        .setNegativeButton(context.getString(R.string.uikit_cancel), null)
        .show()
}

/** A list of choices; the picked item goes to [onSelected]. */
internal fun showActionSheet(context: Context, title: String, items: List<ActionItem>, onSelected: (ActionItem) -> Unit) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setItems(items.map { it.text }.toTypedArray()) { _, which -> onSelected(items[which]) }
        .setNegativeButton(context.getString(R.string.uikit_cancel), null)
        .show()
}

/** A confirm dialog with [content]; a red confirm button for destructive actions. */
internal fun showConfirmDialog(context: Context, content: String, destructive: Boolean, onConfirm: () -> Unit) {
    AtomicAlertDialog(context).init {
        setContent(content)
        if (destructive) {
            confirmButton(context.getString(R.string.uikit_confirm), AtomicAlertDialog.TextColorPreset.RED) { onConfirm() }
        } else {
            confirmButton(context.getString(R.string.uikit_confirm)) { onConfirm() }
        }
        cancelButton(context.getString(R.string.uikit_cancel))
    }.show()
}

/** Local image URIs of the drawables [names], in order. */
internal fun presetImageUris(context: Context, names: List<String>): List<String> =
    names.map { "android.resource://${context.packageName}/drawable/$it" }

/** Preset chat backgrounds offered by the background pickers. */
internal val CHAT_BACKGROUND_PRESETS = listOf("uikit_chat_bg_blue", "uikit_chat_bg_green", "uikit_chat_bg_sand")

/** Preset group avatars offered by the group avatar picker. */
internal val GROUP_AVATAR_PRESETS = listOf("uikit_group_avatar_1", "uikit_group_avatar_2", "uikit_group_avatar_3", "uikit_group_avatar_4")

/** Offers the default background and the presets; the choice goes to [onPicked]. */
internal fun showChatBackgroundChooser(context: Context, onPicked: (String?) -> Unit) {
    val items = listOf(ActionItem(context.getString(R.string.chat_setting_background_default), null)) +
        presetImageUris(context, CHAT_BACKGROUND_PRESETS).mapIndexed { i, url -> ActionItem("${i + 1}", url) }
    showActionSheet(context, context.getString(R.string.chat_setting_background), items) { onPicked(it.value as String?) }
}
