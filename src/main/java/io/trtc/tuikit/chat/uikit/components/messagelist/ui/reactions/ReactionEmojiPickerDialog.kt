/*
 * Shows the reaction emoji as a tappable grid in a dialog, and toggles the chosen reaction on a
 * message through MessageListViewModel. The whole view is built once, in the dialog's init block,
 * from the emoji list. A tap sends one toggle to the view model and then closes the dialog.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.reactions

import android.app.Dialog
import android.content.Context
import android.widget.GridLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListViewModel

private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_EMOJI = 1

private const val REACTION_GRID_SPAN_COUNT = 8

private const val PICKER_MIN_HEIGHT_DP = 400

private const val PICKER_MAX_HEIGHT_DP = 520

private const val PICKER_HEIGHT_SCREEN_RATIO = 0.6f

private const val DRAG_DISMISS_THRESHOLD_RATIO = 0.15f

private const val DRAG_ANIMATION_DURATION_MS = 180L

/** The emoji a reaction can be; the emoji itself is the reaction ID. */
object MessageReactionEmojis {
    /**
     * Grid order follows this list: its 16 entries fill 8 columns, giving two rows.
     */
    val all: List<String> = listOf(
        "\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F",
        "\uD83D\uDC4F", "\uD83C\uDF89", "\uD83D\uDD25", "\uD83D\uDE0A", "\uD83D\uDC4C", "\uD83D\uDCAF",
        "\uD83D\uDE0D", "\uD83E\uDD14", "\uD83D\uDE21", "\uD83D\uDC40",
    )
}

/** All reaction emoji in a grid; tapping one toggles it on the message. */
class ReactionEmojiPickerDialog(
    context: Context,
    private val message: MessageInfo,
    private val viewModel: MessageListViewModel,
) : Dialog(context) {
    init {
        val density = context.resources.displayMetrics.density
        val grid = GridLayout(context).apply { columnCount = REACTION_GRID_SPAN_COUNT }
        MessageReactionEmojis.all.forEach { emoji ->
            grid.addView(TextView(context).apply {
                text = emoji
                textSize = 24f
                // The 6 dp padding becomes pixels, so density 3.0 gives 18 px on each side.
                val padding = (6 * density).toInt()
                setPadding(padding, padding, padding, padding)
                setOnClickListener {
                    // The captured message goes through latestMessage before toggling, so the
                    // toggle uses whatever the view model returns rather than the constructor's
                    // copy.
                    viewModel.toggleReaction(viewModel.latestMessage(message), emoji)
                    dismiss()
                }
            })
        }
        setContentView(ScrollView(context).apply {
            // 400 dp at density 2.0 gives a minimum height of 800 px; toInt drops any fraction.
            minimumHeight = (PICKER_MIN_HEIGHT_DP * density).toInt()
            addView(grid)
        })
    }
}
