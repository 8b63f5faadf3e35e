/*
 * Builds the whole view tree for one message list item on the receiving MessageItemView. It
 * returns every child that binding code needs in a MessageItemViewHierarchy, together with the
 * pixel width caps for the row and the bubble. The item stacks a centered notification title above
 * a horizontal row. That row holds an optional system icon, a weighted content container and an
 * optional system name. The content container sets a left avatar, a vertical column of sender
 * name, bubble row, quote, auxiliary text and footer, and a right avatar side by side. Most
 * optional children start GONE, so callers must set visibility when binding.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageListTouchTargetTags
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.auxiliary.AuxiliaryTextBubbleView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions.MessageReactionBarView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.readreceipts.MessageReadReceiptIndicatorView
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar

internal fun MessageItemView.buildMessageItemViewHierarchy(
    config: MessageListConfigProtocol,
    density: Float,
    fillAvailableWidth: Boolean
): MessageItemViewHierarchy {
    orientation = LinearLayout.VERTICAL
    // Config spacing values are in dp. Each is multiplied by density and truncated by toInt, so at
    // density 2.75, 22 dp gives 60.5 and becomes 60 px, not 61.
    val horizontalPadding = (config.horizontalPadding * density).toInt()
    setPadding(horizontalPadding, 0, horizontalPadding, 0)

    val notifyTitleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    addView(
        notifyTitleView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // The same 10 dp margin goes above and below the title, so it is spaced evenly on both
            // sides.
            topMargin = (10 * density).toInt()
            bottomMargin = topMargin
        }
    )

    val messageRowContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
    }
    addView(
        messageRowContainer,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )

    val systemLeadingIconView = ImageView(context).apply {
        visibility = View.GONE
        isClickable = true
        isFocusable = true
        // Tagged with MessageListTouchTargetTags.mark, as are the avatars, sender name, bubble
        // container, indicator frame, auxiliary bubble, reaction bar and footer.
        MessageListTouchTargetTags.mark(this)
    }
    val iconSize = (22 * density).toInt()
    messageRowContainer.addView(
        systemLeadingIconView,
        LinearLayout.LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_VERTICAL
            marginEnd = (12 * density).toInt()
        }
    )

    val messageContentContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        // Forced left-to-right so the left avatar, the column and the right avatar keep their
        // physical sides under an RTL locale; children are placed in add order.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        gravity = Gravity.TOP
    }
    // Zero width with weight 1 makes this container take all the width left over after the system
    // icon and the system name are measured.
    messageRowContainer.addView(
        messageContentContainer,
        LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
    )

    val systemNameView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        visibility = View.GONE
    }
    messageRowContainer.addView(
        systemNameView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP
            marginStart = (8 * density).toInt()
        }
    )

    val leftAvatarView = Avatar(context).apply {
        setSize(Avatar.AvatarSize.S)
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }
    val avatarSize = (40 * density).toInt()
    messageContentContainer.addView(
        leftAvatarView,
        LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
            marginEnd = (config.avatarSpacing * density).toInt()
        }
    )

    // Children stack top to bottom in add order: sender name, bubble row, quote bubble, auxiliary
    // bubble, footer.
    val rightVerticalContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        gravity = Gravity.LEFT
    }
    messageContentContainer.addView(
        rightVerticalContainer,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )

    val messageSenderNameView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.START
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }
    rightVerticalContainer.addView(
        messageSenderNameView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = (4 * density).toInt()
        }
    )

    // Its max width is assigned further down, once maxRowWidth has been computed.
    val messageBubbleHorizontalContainer = MaxWidthLinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        gravity = Gravity.BOTTOM or Gravity.LEFT
    }
    // Used only as the quote bubble's top margin.
    val topBubbleGap = (4 * density).toInt()
    rightVerticalContainer.addView(
        messageBubbleHorizontalContainer,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )
    val messageQuoteBubbleView = MessageQuoteBubbleView(context).apply {
        visibility = View.GONE
    }
    // Added after the bubble row, so the quote renders beneath the main bubble rather than above
    // it.
    rightVerticalContainer.addView(
        messageQuoteBubbleView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = topBubbleGap
        }
    )

    // The sending spinner, the failed mark and the read receipt share this one frame, all
    // centered, so whichever is VISIBLE occupies the same slot.
    val messageBubbleIndicatorView = FrameLayout(context).apply {
        MessageListTouchTargetTags.mark(this)
    }
    val indicatorSize = (12 * density).toInt()
    val messageSendingIndicatorView = ProgressBar(context).apply {
        visibility = View.GONE
        isIndeterminate = true
        indeterminateDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.message_list_sending_indicator
        )
    }
    val messageSendFailedIndicatorView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        text = "!"
        visibility = View.GONE
    }
    val messageReadReceiptIndicatorView = MessageReadReceiptIndicatorView(context).apply {
        visibility = View.GONE
    }
    val messageMonochromePlaceholderView = View(context).apply {
        visibility = View.GONE
    }
    // The spinner is 12 dp square, the failed mark 14 dp square, and the read receipt takes its
    // own wrap size.
    messageBubbleIndicatorView.addView(
        messageSendingIndicatorView,
        FrameLayout.LayoutParams(indicatorSize, indicatorSize, Gravity.CENTER)
    )
    messageBubbleIndicatorView.addView(
        messageSendFailedIndicatorView,
        FrameLayout.LayoutParams(
            (14 * density).toInt(),
            (14 * density).toInt(),
            Gravity.CENTER
        )
    )
    messageBubbleIndicatorView.addView(
        messageReadReceiptIndicatorView,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    )

    val messageBubbleContainer = MaxWidthFrameLayout(context).apply {
        MessageListTouchTargetTags.mark(this)
    }
    val messageBubbleContentContainer = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        gravity = Gravity.START
    }
    messageBubbleContainer.addView(
        messageBubbleContentContainer,
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
    )

    // The caps come from the full display width in pixels, not from a parent's measured width, so
    // they are fixed when the hierarchy is built.
    val screenWidth = context.resources.displayMetrics.widthPixels
    val hasBubbleSideAvatar = config.isShowLeftAvatar || config.isShowRightAvatar
    val avatarAreaWidth = MessageItemDisplayPolicy.resolveAvatarAreaPx(config.avatarSpacing, density)
    val maxRowWidth = MessageItemDisplayPolicy.resolveMaxRowWidth(
        screenWidth,
        config.horizontalPadding,
        config.avatarSpacing,
        density,
        hasBubbleSideAvatar
    )
    // The avatar area is only reserved from the bubble width when no bubble-side avatar is shown.
    val bubbleWidthReservedWidth = if (hasBubbleSideAvatar) 0 else avatarAreaWidth
    // fillAvailableWidth is passed to the policy unchanged. The resulting cap limits only the
    // bubble frame, while maxRowWidth limits the whole indicator-plus-bubble row.
    val maxBubbleWidth = MessageItemDisplayPolicy.resolvePreferredBubbleMaxWidth(
        screenWidth,
        maxRowWidth,
        bubbleWidthReservedWidth,
        fillAvailableWidth
    )
    messageBubbleHorizontalContainer.maxWidth = maxRowWidth
    messageBubbleContainer.setMaxWidth(maxBubbleWidth)
    // The indicator is added before the bubble, so in this forced left-to-right row it sits to the
    // bubble's left, bottom-aligned with it.
    messageBubbleHorizontalContainer.addView(
        messageBubbleIndicatorView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM
        }
    )
    messageBubbleHorizontalContainer.addView(
        messageBubbleContainer,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )

    val auxiliaryBubbleContainer = AuxiliaryTextBubbleView(context).apply {
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }
    rightVerticalContainer.addView(
        auxiliaryBubbleContainer,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    )

    // Built and tagged but not added to any container here; it is returned so the caller decides
    // where it goes.
    val messageReactionAreaView = MessageReactionBarView(context).apply {
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }

    val messageFooterTextView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }
    rightVerticalContainer.addView(
        messageFooterTextView,
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (2 * density).toInt()
        }
    )

    // Added last to the content container, so it follows the column at the right edge; its start
    // margin mirrors the left avatar's end margin.
    val rightAvatarView = Avatar(context).apply {
        setSize(Avatar.AvatarSize.S)
        visibility = View.GONE
        MessageListTouchTargetTags.mark(this)
    }
    messageContentContainer.addView(
        rightAvatarView,
        LinearLayout.LayoutParams(avatarSize, avatarSize).apply {
            marginStart = (config.avatarSpacing * density).toInt()
        }
    )

    // Arguments are positional, so their order must match the MessageItemViewHierarchy
    // constructor; the two trailing ints are the pixel caps computed above.
    return MessageItemViewHierarchy(
        notifyTitleView,
        systemLeadingIconView,
        messageContentContainer,
        systemNameView,
        leftAvatarView,
        rightAvatarView,
        rightVerticalContainer,
        messageSenderNameView,
        messageQuoteBubbleView,
        messageBubbleHorizontalContainer,
        messageBubbleContainer,
        messageBubbleContentContainer,
        messageSendingIndicatorView,
        messageSendFailedIndicatorView,
        messageReadReceiptIndicatorView,
        messageMonochromePlaceholderView,
        messageBubbleIndicatorView,
        auxiliaryBubbleContainer,
        messageReactionAreaView,
        messageFooterTextView,
        maxRowWidth,
        maxBubbleWidth
    )
}
