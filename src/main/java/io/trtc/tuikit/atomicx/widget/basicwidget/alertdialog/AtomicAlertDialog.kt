/*
 * Wraps android.app.AlertDialog. init runs a DialogConfig block, and the confirmButton and
 * cancelButton extensions store each button's text and action in that config. show reads the
 * config, builds and shows a new dialog, and keeps it for isShowing and dismiss.
 */
package io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color

/**
 * Title, content and up to two buttons. init fills the config; show builds the dialog from it.
 */
class AtomicAlertDialog(private val context: Context) {
    /**
     * DEFAULT has a null colour, which leaves the platform's button colour unchanged.
     */
    enum class TextColorPreset(val color: Int?) { DEFAULT(null), BLUE(0xFF1C66E5.toInt()), RED(Color.RED) }

    class DialogConfig {
        internal var title: String? = null
        internal var content: String? = null
        internal var confirm: Triple<String, TextColorPreset, (Dialog) -> Unit>? = null
        internal var cancel: Pair<String, (Dialog) -> Unit>? = null

        fun setTitle(title: String) {
            this.title = title
        }

        fun setContent(content: String) {
            this.content = content
        }
    }

    private val config = DialogConfig()
    private var dialog: AlertDialog? = null

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun init(block: DialogConfig.() -> Unit): AtomicAlertDialog {
        config.block()
        return this
    }

    fun show() {
        val builder = AlertDialog.Builder(context)
        config.title?.let { builder.setTitle(it) }
        config.content?.let { builder.setMessage(it) }
        val built = builder.create()
        config.confirm?.let { (text, _, onClick) ->
            built.setButton(Dialog.BUTTON_POSITIVE, text) { d, _ -> onClick(d as Dialog) }
        }
        config.cancel?.let { (text, onClick) ->
            built.setButton(Dialog.BUTTON_NEGATIVE, text) { d, _ -> onClick(d as Dialog) }
        }
        built.show()
        // The colour is set after show because AlertDialog creates its buttons only when it is
        // shown; before that, getButton returns null.
        config.confirm?.second?.color?.let { built.getButton(Dialog.BUTTON_POSITIVE)?.setTextColor(it) }
        // Only the most recently shown dialog is kept, for isShowing and dismiss.
        dialog = built
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}

fun AtomicAlertDialog.DialogConfig.confirmButton(
    text: String,
    preset: AtomicAlertDialog.TextColorPreset = AtomicAlertDialog.TextColorPreset.BLUE,
    onClick: (Dialog) -> Unit = {},
) {
    // By default the text is BLUE and the action does nothing; the platform dialog still closes
    // when the button is pressed.
    confirm = Triple(text, preset, onClick)
}

fun AtomicAlertDialog.DialogConfig.cancelButton(
    text: String,
    onClick: (Dialog) -> Unit = {},
) {
    cancel = text to onClick
}
