package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

import android.content.Context
import android.widget.TextView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import java.util.WeakHashMap

/**
 * Renders markdown into a TextView through a [Markwon] instance cached per
 * application context. The source goes through [prepareMarkdown] first; if
 * rendering fails, the raw markdown is shown as plain text.
 */
object MarkdownMessageHelper {
    private val markwonCache = WeakHashMap<Context, Markwon>()

    fun render(textView: TextView, markdown: String, isStreaming: Boolean, textColor: Int) {
        textView.setTextColor(textColor)
        if (markdown.isEmpty()) {
            textView.text = null
            return
        }

        val prepared = prepareMarkdown(markdown, isStreaming)
        val markwonInstance = markwon(textView.context)
        runCatching { markwonInstance.setMarkdown(textView, prepared) }
            .onFailure { textView.text = markdown }
    }

    private fun markwon(context: Context): Markwon {
        val appContext = context.applicationContext
        return markwonCache.getOrPut(appContext) {
            Markwon.builder(appContext)
                .usePlugin(TablePlugin.create(appContext))
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(object : AbstractMarkwonPlugin() {
                    override fun configureTheme(builder: MarkwonTheme.Builder) {
                        // No break line under headings.
                        builder.headingBreakHeight(0)
                    }

                    override fun afterSetText(textView: TextView) {
                        // Clear the movement method so link taps don't consume
                        // touches on their own.
                        textView.movementMethod = null
                    }
                })
                .build()
        }
    }
}
