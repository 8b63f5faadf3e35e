/*
 * Supplies the views and sizing rules for one message row. MessageItemViewHierarchy holds the
 * row's child views plus two computed widths. Two layouts clamp their measured width through the
 * shared limit function, which rewrites the width spec before normal measuring. The display policy
 * turns dp inputs and density into pixel widths for the row and the bubble, and the status policy
 * picks the row's side from alignment, sender and layout direction.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageAlignment
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.auxiliary.AuxiliaryTextBubbleView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions.MessageReactionBarView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.readreceipts.MessageReadReceiptIndicatorView
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar

/** One row of the message list; [buildMessageItemViewHierarchy] fills it. */
class MessageItemView(context: Context) : LinearLayout(context)

/** The views of one row, in the order the builder makes them. */
internal data class MessageItemViewHierarchy(
    val notifyTitleView: TextView,
    val systemLeadingIconView: ImageView,
    val messageContentContainer: LinearLayout,
    val systemNameView: TextView,
    val leftAvatarView: Avatar,
    val rightAvatarView: Avatar,
    val rightVerticalContainer: LinearLayout,
    val messageSenderNameView: TextView,
    val messageQuoteBubbleView: MessageQuoteBubbleView,
    val messageBubbleHorizontalContainer: MaxWidthLinearLayout,
    val messageBubbleContainer: MaxWidthFrameLayout,
    val messageBubbleContentContainer: LinearLayout,
    val messageSendingIndicatorView: ProgressBar,
    val messageSendFailedIndicatorView: TextView,
    val messageReadReceiptIndicatorView: MessageReadReceiptIndicatorView,
    val messageMonochromePlaceholderView: View,
    val messageBubbleIndicatorView: FrameLayout,
    val auxiliaryBubbleContainer: AuxiliaryTextBubbleView,
    val messageReactionAreaView: MessageReactionBarView,
    val messageFooterTextView: TextView,
    val maxRowWidth: Int,
    val maxBubbleWidth: Int,
)

/** A LinearLayout no wider than [maxWidth] pixels (0: no limit). */
class MaxWidthLinearLayout(context: Context) : LinearLayout(context) {
    /**
     * Read on every measure; unlike the frame layout's setter, assigning it does not request a
     * layout, so a new value applies at the next measure pass.
     */
    var maxWidth: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(limit(widthMeasureSpec, maxWidth), heightMeasureSpec)
    }
}

/** A FrameLayout no wider than its max width in pixels (0: no limit). */
class MaxWidthFrameLayout(context: Context) : FrameLayout(context) {
    private var maxWidthPx: Int = 0

    /**
     * Requesting layout makes the new limit take effect even when nothing else has changed.
     */
    fun setMaxWidth(maxWidth: Int) {
        maxWidthPx = maxWidth
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(limit(widthMeasureSpec, maxWidthPx), heightMeasureSpec)
    }
}

/**
 * A non-positive max returns the spec unchanged. UNSPECIFIED becomes AT_MOST max, so the child can
 * still be smaller. Other modes keep their mode with the size capped: AT_MOST 900 with max 600
 * becomes AT_MOST 600, and EXACTLY 400 stays EXACTLY 400.
 */
private fun limit(spec: Int, max: Int): Int {
    if (max <= 0) return spec
    val size = View.MeasureSpec.getSize(spec)
    return when (View.MeasureSpec.getMode(spec)) {
        View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(minOf(size, max), View.MeasureSpec.getMode(spec))
    }
}

/** The quoted message above a reply: sender and one-line summary. */
class MessageQuoteBubbleView(context: Context) : LinearLayout(context) {
    private val senderView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f) }
    private val contentView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 2
    }

    init {
        addView(senderView)
        addView(contentView)
    }

    /**
     * Style sizes are in dp and converted with the display density; the padding is equal on all
     * four sides, and each bind makes a new background drawable.
     */
    internal fun bind(sender: String, content: String, style: MessageQuoteBubbleStyle, isRtl: Boolean) {
        val density = resources.displayMetrics.density
        orientation = style.orientation.toLinearLayoutOrientation()
        gravity = style.contentAlignment.toAbsoluteGravity(isRtl)
        val padding = (style.contentPaddingDp * density).toInt()
        setPadding(padding, padding, padding, padding)
        background = GradientDrawable().apply {
            setColor(style.backgroundColor)
            cornerRadius = style.cornerRadiusDp * density
        }
        senderView.text = sender
        senderView.setTextColor(style.senderTextColor)
        contentView.text = content
        contentView.setTextColor(style.contentTextColor)
    }

    /**
     * Joins sender and content with a colon: sender A and content hi give "A: hi".
     */
    val text: CharSequence get() = "${senderView.text}: ${contentView.text}"
}

/** Widths of a row's parts. */
internal object MessageItemDisplayPolicy {
    private const val AVATAR_SIZE_DP = 40
    private const val BUBBLE_WIDTH_RATIO = 0.72f

    /**
     * A 40 dp avatar plus the spacing, converted once: spacing 8 at density 2 gives 96 px.
     */
    fun resolveAvatarAreaPx(avatarSpacing: Int, density: Float): Int = ((AVATAR_SIZE_DP + avatarSpacing) * density).toInt()

    /**
     * Subtracts padding on both sides and, when hasAvatar is set, two avatar areas; the result is
     * clamped at zero. Example: width 1080, padding 16, spacing 8 and density 2.75 give padding 88
     * and avatars 2×132=264, so the row is 728.
     */
    fun resolveMaxRowWidth(
        screenWidth: Int,
        horizontalPadding: Int,
        avatarSpacing: Int,
        density: Float,
        hasAvatar: Boolean,
    ): Int {
        val padding = (2 * horizontalPadding * density).toInt()
        val avatars = if (hasAvatar) 2 * resolveAvatarAreaPx(avatarSpacing, density) else 0
        return (screenWidth - padding - avatars).coerceAtLeast(0)
    }

    /**
     * The reserved width comes off first, clamped at zero; unless filling, the bubble is also
     * capped at 72% of the screen. Screen 1080, row 728 and reserved 100 give min(628, 777) = 628;
     * row 900 with reserved 0 gives 777.
     */
    fun resolvePreferredBubbleMaxWidth(screenWidth: Int, maxRowWidth: Int, reservedWidth: Int, fillAvailableWidth: Boolean): Int {
        val available = (maxRowWidth - reservedWidth).coerceAtLeast(0)
        return if (fillAvailableWidth) available else minOf(available, (screenWidth * BUBBLE_WIDTH_RATIO).toInt())
    }
}

/** Which side a row sits on. */
object MessageStatusLayoutPolicy {
    /**
     * For TWO_SIDED in left-to-right layouts, others' messages go left and your own go right; xor
     * with isRtl flips both under RTL, just as the fixed alignments mirror.
     */
    fun isLeftAligned(alignment: MessageAlignment, isSentBySelf: Boolean, isRtl: Boolean): Boolean = when (alignment) {
        MessageAlignment.LEFT -> !isRtl
        MessageAlignment.RIGHT -> isRtl
        MessageAlignment.TWO_SIDED -> !isSentBySelf xor isRtl
    }
}
