/*
 * Builds a white bottom sheet for choosing the transcription target language. It shows a header
 * and one row per language code, with a divider between rows. A tap on a row changes only the
 * local pick and restyles the rows. The header action commits the pick to CallKitConfig only when
 * it differs from the language read at construction, and it always calls onFinish.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import com.tencent.qcloud.tuikit.tuicallkit.common.LightSheetHeader
import com.tencent.qcloud.tuikit.tuicallkit.common.dp

internal class LanguagePickerSheet @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Snapshot taken at construction; later config changes are not reflected while the sheet
     * exists.
     */
    private val current: String = CallKitConfig.shared.transcriptionTargetLanguage
    private var picked: String = current
    /**
     * Keyed by language code in insertion order, holding each row's label and its check mark for
     * refreshSelection.
     */
    private val rowViews = linkedMapOf<String, Pair<TextView, TextView>>()
    private val header: LightSheetHeader = LightSheetHeader(context)

    /**
     * Called after the header action is handled, whether or not the language was changed.
     */
    var onFinish: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)

        header.setTitle(context.getString(R.string.tuicallkit_cc_target_language))
        header.onAction = { handleActionTap() }
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val section = LinearLayout(context)
        section.orientation = VERTICAL
        getLanguageCodes().forEachIndexed { index, code ->
            if (index > 0) {
                val line = View(context)
                line.setBackgroundColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_line))
                section.addView(line, LayoutParams(LayoutParams.MATCH_PARENT, dp(1, context)))
            }
            section.addView(makeRow(code), LayoutParams(LayoutParams.MATCH_PARENT, dp(52, context)))
        }
        addView(section, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Marks the current language as picked and sets the header action to cancel before any
        // tap.
        refreshSelection()
    }

    private fun getLanguageCodes(): List<String> {
        return listOf("zh", "en", "ar", "ja")
    }

    private fun makeRow(code: String): View {
        val label = TextView(context)
        // The visible label comes from TranscriptionSettingsSheet.languageLabel; the code itself
        // is not shown.
        label.text = TranscriptionSettingsSheet.languageLabel(label.context, code)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        label.setTextColor(ContextCompat.getColor(label.context, R.color.tuicallkit_sheet_text))

        val check = TextView(context)
        check.text = "\u2713"
        check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        check.typeface = Typeface.DEFAULT_BOLD
        check.setTextColor(ContextCompat.getColor(check.context, R.color.tuicallkit_brand))
        // The check mark is hidden until refreshSelection marks this row as picked.
        check.visibility = GONE

        // Registering here is what lets refreshSelection reach this row's views.
        rowViews[code] = label to check

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val hp = dp(16, row.context)
        row.setPadding(hp, 0, hp, 0)
        // Weight 1 lets the label take the spare width, which pushes the check mark to the row's
        // end.
        row.addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(check)
        row.setOnClickListener { pick(code) }
        return row
    }

    private fun pick(code: String) {
        // Tapping the row that is already picked does no restyling.
        if (picked == code) return
        picked = code
        refreshSelection()
    }

    private fun refreshSelection() {
        // Highlights only the picked row's label and check mark and resets every other row.
        rowViews.forEach { (code, views) ->
            val isPicked = code == picked
            views.first.setTextColor(if (isPicked) ContextCompat.getColor(context, R.color.tuicallkit_brand) else ContextCompat.getColor(context, R.color.tuicallkit_sheet_text))
            views.first.typeface = if (isPicked) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
            views.second.visibility = if (isPicked) VISIBLE else GONE
        }
        // The header action reads "cancel" until a different language is picked.
        val unchanged = picked == current
        // The unchanged flag is passed to the header together with the title.
        header.setActionTitle(
            context.getString(if (unchanged) R.string.tuicallkit_common_cancel else R.string.tuicallkit_common_confirm),
            unchanged
        )
    }

    private fun handleActionTap() {
        // For example, if current is "en" and the user picks "ja" then "en" again, nothing is
        // written and no toast appears.
        if (picked != current) {
            val shared = CallKitConfig.shared
            // The source language is kept as it is; only the target is replaced.
            shared.updateTranscriptionLanguages(
                shared.transcriptionSourceLanguage, picked
            )
            val label = TranscriptionSettingsSheet.languageLabel(context, picked)
            CallKitToast.show(context.getString(R.string.tuicallkit_cc_target_changed, label))
        }
        onFinish?.invoke()
    }
}
