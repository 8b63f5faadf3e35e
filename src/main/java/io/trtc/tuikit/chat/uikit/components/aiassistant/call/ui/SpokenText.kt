package io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Converts assistant transcript Markdown into plain text for AI call UI.
 *
 * This converter drops reference sections and removes presentation-only syntax
 * (links, bare URLs, code fences, markup markers) while preserving ordinary
 * sentence text and link titles.
 */
object SpokenText {
    private val referenceHeader = Regex(
        """^\s*(?:#{1,6}\s*)?(?:\*\*|__)?\s*(?:参考资料|参考文档|参考链接|相关文档|References?|Sources?)\s*(?:\*\*|__)?\s*[:：]?\s*$""",
        setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)
    )
    private val link = Regex("""!?\[([^\]]*)]\([^)]*\)""")
    private val bareUrl = Regex("""https?://\S+""")
    private val fence = Regex("""^```.*$""", RegexOption.MULTILINE)
    private val heading = Regex("""^\s{0,3}#{1,6}\s+""", RegexOption.MULTILINE)
    private val quote = Regex("""^\s*>\s?""", RegexOption.MULTILINE)
    private val emphasis = Regex("""\*\*|__|~~|`""")
    private val bullet = Regex("""^(\s*)[-*+]\s+""", RegexOption.MULTILINE)
    private val extraBlankLines = Regex("""\n{3,}""")
    private val trailingSpaces = Regex("""[ \t]+\n""")

    fun from(markdown: String): String {
        // Blank input is returned as given, untrimmed.
        if (markdown.isBlank()) return markdown

        // Drop everything from the first reference-list header line onward.
        val answerBodyEnd = referenceHeader.find(markdown)?.range?.first

        // Example: "Answer\n## References\n- a" keeps only "Answer\n".
        var text = if (answerBodyEnd != null) markdown.substring(0, answerBodyEnd) else markdown

        // Links go before bare URLs so a URL inside a link target leaves with it. Image syntax
        // keeps its alt text.
        text = text.replace(link) { it.groupValues[1] }
        text = text.replace(bareUrl, "")
        text = text.replace(fence, "")
        text = text.replace(heading, "")
        text = text.replace(quote, "")
        text = text.replace(bullet) { "${it.groupValues[1]}• " }
        // Emphasis is stripped after bullets so a single "* " list marker is turned into a bullet,
        // not erased.
        text = text.replace(emphasis, "")
        text = text.replace(trailingSpaces, "\n")
        // Three or more newlines collapse to one blank line.
        text = text.replace(extraBlankLines, "\n\n")
        return text.trim()
    }
}
