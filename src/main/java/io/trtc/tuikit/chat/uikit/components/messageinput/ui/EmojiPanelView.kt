/*
 * Shows a fixed set of emoji as an 8-column grid of text cells, followed by one delete cell. Both
 * the item click listener and the adapter treat positions below emojis.size as emoji and the
 * single position after them as delete, so the two must stay in step.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import io.trtc.tuikit.chat.uikit.components.emojipicker.model.Emoji

/**
 * The input's emoji panel: a grid of emoji characters and a delete key. A tap hands the emoji's
 * key (its character) to [onEmojiClick]; the delete key calls [onDelete].
 */
class EmojiPanelView internal constructor(
    context: Context,
    private val onEmojiClick: (Emoji) -> Unit,
    private val onDelete: () -> Unit,
) : GridView(context) {
    /**
     * Each emoji keeps its character string in both key and emojiUrl, and its code point in hex as
     * emojiName: for example, 0x2764 gives "U+2764".
     */
    val emojis: List<Emoji> = EMOJI_CODE_POINTS.map { codePoint ->
        val text = String(Character.toChars(codePoint))
        Emoji(key = text, emojiName = "U+%04X".format(codePoint), emojiUrl = text)
    }

    init {
        numColumns = 8
        adapter = EmojiAdapter()
        setOnItemClickListener { _, _, position, _ ->
            if (position < emojis.size) onEmojiClick(emojis[position]) else onDelete()
        }
    }

    private inner class EmojiAdapter : BaseAdapter() {
        /**
         * The extra item is the delete cell, placed last. With 56 range entries and 8 extras, that
         * makes 65 cells, and the ninth row holds only the delete key.
         */
        override fun getCount() = emojis.size + 1
        override fun getItem(position: Int): Any = if (position < emojis.size) emojis[position] else DELETE_KEY
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled cells are reused when they are TextViews; new ones get a 44 dp minimum
            // height scaled by screen density.
            val view = (convertView as? TextView) ?: TextView(parent.context).apply {
                gravity = Gravity.CENTER
                textSize = 24f
                minHeight = (44 * resources.displayMetrics.density).toInt()
            }
            // The cast relies on emojiUrl having been built as a String above.
            view.text = if (position < emojis.size) emojis[position].emojiUrl as String else DELETE_KEY
            return view
        }
    }

    private companion object {
        const val DELETE_KEY = "\u232B"
        val EMOJI_CODE_POINTS = (0x1F600..0x1F637).toList() + listOf(0x1F44D, 0x1F44F, 0x1F64F, 0x2764, 0x1F389, 0x1F525, 0x1F4AF, 0x1F381)
    }
}
