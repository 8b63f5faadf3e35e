/*
 * Builds a row with a title that takes the spare width, a hidden spinner and a switch. onToggle is
 * invoked only from the switch's change listener, which skips it while updating is set.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

/**
 * A settings row with a switch. setChecked does not report back; only a user's tap reaches
 * onToggle. While loading, the switch is replaced by a spinner and cannot be tapped.
 */
class SettingRowToggle(context: Context) : LinearLayout(context) {
    val titleView = TextView(context).apply { textSize = 16f }
    val switchView = Switch(context)
    private val progress = ProgressBar(context).apply { visibility = View.GONE }
    var onToggle: ((Boolean) -> Unit)? = null
    /**
     * True only inside setChecked, while the switch changes programmatically.
     */
    private var updating = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (14 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The spinner is a square twice the padding, 28 dp, and it takes the switch's place.
        addView(progress, LayoutParams(pad * 2, pad * 2))
        addView(switchView)
        switchView.setOnCheckedChangeListener { _, checked -> if (!updating) onToggle?.invoke(checked) }
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setChecked(checked: Boolean) {
        updating = true
        switchView.isChecked = checked
        updating = false
    }

    fun isChecked(): Boolean = switchView.isChecked

    /**
     * Swaps which of the spinner and the switch is visible; the checked state is kept.
     */
    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        switchView.visibility = if (loading) View.GONE else View.VISIBLE
    }
}
