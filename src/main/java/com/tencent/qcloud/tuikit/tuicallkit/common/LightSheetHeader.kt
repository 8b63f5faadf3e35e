/*
 * Inflates the header layout into this FrameLayout, then wires the close and action text views to
 * nullable callbacks that are looked up when a click happens. Assigning a callback shows or hides
 * its button, so visibility follows whether a handler exists. Callers then set the title, the
 * action label and its color, and whether the action is enabled.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R

/**
 * Light title strip for the bottom sheets: a title, a close button and a
 * colored text-only primary action. Each button is shown only while its
 * callback is set.
 */
internal class LightSheetHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private val titleLabel: TextView
    private val closeButton: TextView
    private val actionButton: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.tuicallkit_light_sheet_header, this, true)
        titleLabel = findViewById(R.id.sheet_title)
        closeButton = findViewById(R.id.close_button)
        actionButton = findViewById(R.id.action_button)

        // The lambdas read the property when clicked, so reassigning a callback later needs no new
        // listener, and a null callback makes the click do nothing.
        closeButton.setOnClickListener { onClose?.invoke() }
        actionButton.setOnClickListener { onAction?.invoke() }
    }

    /**
     * The null initializer writes the backing field without running the setter, so until a caller
     * assigns this, visibility stays as the layout declares.
     */
    internal var onClose: (() -> Unit)? = null
        set(value) {
            field = value
            closeButton.visibility = if (value != null) VISIBLE else GONE
        }

    internal var onAction: (() -> Unit)? = null
        set(onAction) {
            field = onAction
            actionButton.visibility = if (onAction != null) VISIBLE else GONE
        }

    fun setTitle(title: CharSequence) {
        titleLabel.text = title
    }

    fun setActionTitle(title: CharSequence, isCancel: Boolean) {
        actionButton.text = title
        // isCancel true gives the red color, otherwise the brand color.
        actionButton.setTextColor(
            ContextCompat.getColor(
                context,
                if (isCancel) R.color.tuicallkit_call_red else R.color.tuicallkit_brand,
            )
        )
        actionButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL), Typeface.NORMAL)
    }

    fun setActionEnabled(enabled: Boolean) {
        actionButton.isEnabled = enabled
        // When disabled, the button is drawn at 40% opacity and its click listener no longer
        // fires.
        actionButton.alpha = if (enabled) 1f else 0.4f
    }
}
