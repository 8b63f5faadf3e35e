/*
 * Builds a single horizontal row of reaction chips, one TextView per reaction that has at least
 * one user, and rebuilds the whole row on every bind call. Each chip's background is translucent
 * black: lighter under other people's messages, and twice as dark when the current user has
 * reacted. Taps and long presses go straight to the callbacks passed to bind. All sizes are dp
 * constants multiplied by the screen density.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import io.trtc.tuikit.atomicxcore.api.message.MessageReaction

private const val CHIP_HORIZONTAL_PADDING_DP = 8

private const val CHIP_VERTICAL_PADDING_DP = 4

private const val CHIP_HORIZONTAL_SPACING_DP = 8

private const val CHIP_VERTICAL_SPACING_DP = 6

private const val CHIP_EMOJI_SIZE_DP = 16

private const val CHIP_CORNER_RADIUS_DP = 12

private const val CHIP_TEXT_MAX_WIDTH_DP = 120

private const val CHIP_MAX_WIDTH_DP = 180

private const val CHIP_DIVIDER_WIDTH_DP = 1

private const val CHIP_DIVIDER_HEIGHT_DP = 14

/**
 * These are alpha values out of 255 over black: 24 for the user's own messages and 16 for others'.
 */
private const val SELF_CHIP_BG_ALPHA = 24

private const val OTHER_CHIP_BG_ALPHA = 16

private const val SELF_CHIP_DIVIDER_ALPHA = 64

private const val OTHER_CHIP_DIVIDER_ALPHA = 32

private const val REACTION_FADE_IN_DURATION_MS = 200L

/** The reactions under a message: one chip per emoji with its count; tap toggles, long press shows who. */
class MessageReactionBarView(context: Context) : LinearLayout(context) {
    init {
        // A horizontal LinearLayout never wraps, so extra chips run past the edge instead of
        // starting a new line.
        orientation = HORIZONTAL
    }

    fun bind(
        reactions: List<MessageReaction>,
        isSelf: Boolean,
        textColor: Int,
        onToggle: (String) -> Unit,
        onShowDetail: () -> Unit,
    ) {
        // Clears the previous chips so that binding again replaces the row instead of adding to
        // it.
        removeAllViews()
        // At a density of 3.0, 8 dp of padding becomes 24 px; toInt truncates any fraction.
        val density = resources.displayMetrics.density
        val alpha = if (isSelf) SELF_CHIP_BG_ALPHA else OTHER_CHIP_BG_ALPHA
        // Reactions with a zero count are skipped, and an empty list leaves the bar with no
        // children.
        reactions.filter { it.totalUserCount > 0 }.forEach { reaction ->
            val chip = TextView(context).apply {
                // The label is the reaction ID followed by its count, so an ID "x" with 3 users
                // shows "x 3".
                text = "${reaction.reactionID} ${reaction.totalUserCount}"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(textColor)
                maxWidth = (CHIP_MAX_WIDTH_DP * density).toInt()
                setPadding(
                    (CHIP_HORIZONTAL_PADDING_DP * density).toInt(),
                    (CHIP_VERTICAL_PADDING_DP * density).toInt(),
                    (CHIP_HORIZONTAL_PADDING_DP * density).toInt(),
                    (CHIP_VERTICAL_PADDING_DP * density).toInt(),
                )
                background = GradientDrawable().apply {
                    // Under the user's own message, a reaction they made gets alpha 24 × 2 = 48
                    // and one they didn't gets 24; under someone else's message the values are 32
                    // and 16.
                    setColor(Color.argb(if (reaction.reactedByMyself) alpha * 2 else alpha, 0, 0, 0))
                    cornerRadius = CHIP_CORNER_RADIUS_DP * density
                }
                isSelected = reaction.reactedByMyself
                setOnClickListener { onToggle(reaction.reactionID) }
                setOnLongClickListener {
                    onShowDetail()
                    // Returning true consumes the long press, so the click listener does not also
                    // fire a toggle.
                    true
                }
            }
            addView(chip, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // marginEnd spaces neighbouring chips apart, and topMargin leaves a gap above the
                // row.
                marginEnd = (CHIP_HORIZONTAL_SPACING_DP * density).toInt()
                topMargin = (CHIP_VERTICAL_SPACING_DP * density).toInt()
            })
        }
    }
}
