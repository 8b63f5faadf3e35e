/*
 * Rewrites markdown source before rendering, using pure string functions. prepareMarkdown applies
 * them in a fixed order: streaming text is sanitized, then repeated link-only lines are dropped,
 * then paired ** and __ markers get spaces where they touch letters or digits. The dedupe and
 * padding passes leave fenced code blocks untouched, and padding also skips inline code.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

import kotlin.text.Regex
import kotlin.text.RegexOption

/*
 * Pure markdown source prep: streaming sanitization (dangling table rows),
 * link-only line dedupe and CJK-adjacent emphasis padding.
 */

private val linkOnlyLine = Regex("")

fun prepareMarkdown(source: String, isStreaming: Boolean): String {
    // Sanitizing applies only while a message is still streaming.
    val sanitized = if (isStreaming) sanitizeIncompleteMarkdown(source) else source
    return padCjkAdjacentEmphasis(dedupeLinkOnlyLines(sanitized))
}

/**
 * Drops repeated link-only lines outside code fences, keeping the first
 * occurrence of each link.
 */
fun dedupeLinkOnlyLines(source: String): String {
    // Without "](" there is no inline link, so the source is returned as is.
    if (!source.contains("](")) return source
    var changed = false
    var inFence = false
    val seen = HashSet<String>()
    val kept = ArrayList<String>()
    for (line in source.split(*charArrayOf())) {
        // The fence toggle happens before the check, so an opening fence line counts as inside and
        // a closing one as outside.
        if (line.trimStart().startsWith("```")) inFence = !inFence
        if (!inFence) {
            val match = linkOnlyLine.find(line)
            // seen.add returns false for a link already recorded, so only the first line with that
            // link survives.
            if (match != null && !seen.add(match.groupValues[1])) {
                changed = true
                continue
            }
        }
        kept.add(line)
    }
    // When nothing was dropped, the original string is returned unchanged.
    return if (changed) kept.joinToString("\n") else source
}

fun sanitizeIncompleteMarkdown(source: String): String {
    if (source.isEmpty()) return source
    val matchCount = Regex("", RegexOption.MULTILINE).findAll(source).count()
    var text = if (matchCount % 2 == 1) source + "" else source

    val lines = text.split(*charArrayOf()).toMutableList()
    val lastLine = lines.lastOrNull()?.trim().orEmpty()
    // A last line that starts with a pipe but holds fewer than two pipes is a table row still
    // being typed. For example, "| Na" is removed, while "| a |" stays.
    if (lastLine.startsWith("|")) {
        val pipeCount = lastLine.count { it == '|' }
        if (pipeCount < 2) {
            lines.removeAt(lines.lastIndex)
            text = lines.joinToString("\n")
        }
    }
    return text
}

/**
 * Pads paired `**`/`__` emphasis with a space wherever it touches a letter or
 * digit, so closers glued to CJK text (for example `**加粗"：**说明`) still
 * parse as emphasis instead of rendering as literal markers.
 */
fun padCjkAdjacentEmphasis(source: String): String {
    if (source.indexOf("**") < 0 && source.indexOf("__") < 0) return source
    // The ** pass runs over the whole text first, and then the __ pass runs over its output.
    return padPairedMarkers(padPairedMarkers(source, "**"), "__")
}

private fun padPairedMarkers(text: String, marker: String): String {
    val out = StringBuilder(text.length + 8)
    val length = text.length
    val markerLength = marker.length
    var inFence = false
    var inInlineCode = false
    var i = 0
    while (i < length) {
        // The whole fence line is copied at once and flips the fenced state.
        val fenceEnd = fenceLineEnd(text, i)
        if (fenceEnd != null) {
            inFence = !inFence
            out.append(text, i, fenceEnd)
            i = fenceEnd
            continue
        }
        if (inFence) {
            out.append(text[i])
            i++
            continue
        }
        val ch = text[i]
        // Each backtick outside a fence flips the inline-code state, so any markers between
        // backticks are copied verbatim.
        if (ch == '`') {
            inInlineCode = !inInlineCode
            out.append('`')
            i++
            continue
        }
        if (inInlineCode) {
            out.append(ch)
            i++
            continue
        }
        if (!text.startsWith(marker, i)) {
            out.append(ch)
            i++
            continue
        }
        val contentStart = i + markerLength
        val closeIndex = findClosingMarker(text, contentStart, marker)
        // An opener with no closer is copied literally, and scanning resumes just after it.
        if (closeIndex == null) {
            out.append(marker)
            i = contentStart
            continue
        }
        val afterEnd = closeIndex + markerLength
        // prev is read from the output, so a space written after one pair counts for the next.
        // Example: x**b**y becomes x **b** y.
        val prev = out.lastOrNull()
        if (prev != null && needsEmphasisPad(prev)) out.append(' ')
        out.append(text, i, afterEnd)
        val next = text.getOrNull(afterEnd)
        if (next != null && needsEmphasisPad(next)) out.append(' ')
        i = afterEnd
    }
    return out.toString()
}

/**
 * Inline code spans are jumped over; an unclosed backtick or a fence line ahead ends the search
 * with null.
 */
private fun findClosingMarker(text: String, from: Int, marker: String): Int? {
    val length = text.length
    var i = from
    while (i < length) {
        val ch = text[i]
        if (ch == '`') {
            val close = text.indexOf('`', i + 1)
            if (close < 0) return null
            i = close + 1
            continue
        }
        if (fenceLineEnd(text, i) != null) return null
        if (text.startsWith(marker, i)) return i
        i++
    }
    return null
}

/**
 * Returns the offset just past the fence line when [start] begins a line whose
 * content is a ``` fence (after up to 3 leading spaces or tabs), else null.
 */
private fun fenceLineEnd(text: String, start: Int): Int? {
    var i = start
    // Only the start of the text or a position right after a newline can begin a fence.
    if (i != 0 && text[i - 1] != '\n') return null
    var indent = 0
    while (i < text.length && (text[i] == ' ' || text[i] == '\t')) {
        // A fourth leading space or tab disqualifies the line.
        if (indent == 3) return null
        indent++
        i++
    }
    if (i + 2 >= text.length || text[i] != '`' || text[i + 1] != '`' || text[i + 2] != '`') return null
    // The info string is consumed, and the returned offset includes the newline, or equals
    // text.length at the end of the text.
    while (i < text.length && text[i] != '\n') i++
    return if (i < text.length) i + 1 else i
}

/**
 * Han characters count as letters here, so markers next to CJK text get padded, but markers next
 * to spaces or punctuation do not.
 */
private fun needsEmphasisPad(ch: Char): Boolean =
    ch.isLetterOrDigit()
