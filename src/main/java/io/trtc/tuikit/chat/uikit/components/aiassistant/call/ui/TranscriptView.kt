/*
 * Shows the call transcript as a vertical list of text rows, backed by a private copy of the
 * entries. submit replaces that copy in full, tells the adapter everything changed and jumps to
 * the last row so the newest line stays in view. At bind time each row's color comes from its
 * failed and sender flags. Assistant text goes through SpokenText.from when plainText is set.
 * Changing plainText alone does not rebind rows already on screen.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.TranscriptEntry

/**
 * Simple scrolling transcript of the call.
 *
 * @property plainText When true, assistant rows are rendered through [SpokenText].
 *   User rows stay raw.
 */
class TranscriptView(context: Context) : RecyclerView(context) {

    var plainText: Boolean = false
    private val entries = mutableListOf<TranscriptEntry>()

    private val internalAdapter = object : RecyclerView.Adapter<TranscriptViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TranscriptViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                textSize = 16f
                setPadding(0, dp(6), 0, dp(6))
                setLineSpacing(dp(4).toFloat(), 1f)
            }
            return TranscriptViewHolder(textView)
        }

        override fun getItemCount(): Int = entries.size

        override fun onBindViewHolder(holder: TranscriptViewHolder, position: Int) {
            val entry = entries[position]
            // User text is never converted; with plainText on, an assistant row "**Hi**
            // [docs](url)" shows as "Hi docs".
            holder.textView.text = if (plainText && !entry.isFromUser) SpokenText.from(entry.text) else entry.text
            holder.textView.setTextColor(
                when {
                    // Failed comes before sender, so a failed user row gets the failed color, not
                    // the user color.
                    entry.isFailed -> COLOR_FAILED
                    entry.isFromUser -> COLOR_USER
                    else -> COLOR_ASSISTANT
                }
            )
        }
    }

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = internalAdapter
        // With clipping off, rows scroll through the 8 dp top and bottom padding instead of being
        // cut at it.
        clipToPadding = false
        setPadding(dp(24), dp(8), dp(24), dp(8))
        overScrollMode = OVER_SCROLL_NEVER
    }

    fun submit(newEntries: List<TranscriptEntry>) {
        // Elements are copied into the private list, so later adds or removes on the caller's list
        // show only after the next submit.
        entries.clear()
        entries.addAll(newEntries)
        internalAdapter.notifyDataSetChanged()
        // An empty submit clears the rows and skips scrolling, since position -1 would not be
        // valid.
        if (entries.isNotEmpty()) {
            scrollToPosition(entries.size - 1)
        }
    }

    private fun dp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    class TranscriptViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    companion object {
        private const val COLOR_USER = 0xFF8A9099.toInt()
        private const val COLOR_ASSISTANT = 0xFFF2F4F6.toInt()
        private const val COLOR_FAILED = 0xFFFF5A5F.toInt()
    }
}
