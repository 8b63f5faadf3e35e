/*
 * Text heuristics that decide whether streaming ASR heard while the robot speaks is a real
 * interruption. normalize strips whitespace and the listed punctuation before comparisons.
 * shouldBargeIn combines a prefix check against committed text, a minimum significant-character
 * count and a substring check against the LLM output.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.audio

/**
 * 流式 ASR 在「机器人说话时」的打断判据：区分真人插话与扬声器回环 / 已展示的 committed。
 */
internal object AsrBargeIn {

    private const val PUNCTUATION =
        "，。、；：？！,“”‘’\"'（）()[]【】…—-,:;?!."

    fun significantCharCount(text: String): Int =
        text.count { it.isLetterOrDigit() || it.code in 0x4E00..0x9FFF }

    fun normalize(text: String): String =
        text.filterNot { it.isWhitespace() || it in PUNCTUATION }

    /** ASR 与 committed 相同或为其前缀时视为回声，不打断。 */
    fun looksLikeCommitted(asrText: String, committed: String): Boolean {
        val a = normalize(asrText)
        val c = normalize(committed)
        if (a.isEmpty() || c.isEmpty()) return false
        // Example: ASR "你好" against committed "你好，世界" normalizes to a prefix, so it counts as
        // echo.
        return a == c || c.startsWith(a)
    }

    /** 若 ASR 以 committed 为前缀，返回超出部分（真人续说）；否则 null。 */
    fun extraBeyondCommitted(asrText: String, committed: String): String? {
        val a = normalize(asrText)
        val c = normalize(committed)
        // Example: committed "你好", ASR "你好吗" returns "吗"; equal text returns null.
        if (c.isEmpty() || !a.startsWith(c) || a.length <= c.length) return null
        return a.substring(c.length)
    }

    /** ASR 为机器人已输出文本的子串（残留扬声器声），不打断。 */
    fun looksLikeTtsEcho(asrText: String, llmText: String): Boolean {
        val a = normalize(asrText)
        val l = normalize(llmText)
        // Single-character ASR is never treated as echo.
        if (a.length < 2 || l.isEmpty()) return false
        return l.contains(a)
    }

    /**
     * 是否应打断机器人当前的回复。
     * @param committed 机器人已说出的文本
     * @param llmText 当前响应已输出的全文
     */
    fun shouldBargeIn(
        asrText: String,
        committed: String,
        llmText: String,
        minChars: Int,
    ): Boolean {
        val tail = extraBeyondCommitted(asrText, committed)
        // When the ASR extends the committed text, only the extra part is judged. For example,
        // tail "吗" with minChars 2 counts 1 character, so there is no barge-in.
        val candidate = tail ?: asrText
        if (tail == null && looksLikeCommitted(asrText, committed)) return false
        if (significantCharCount(candidate) < minChars) return false
        return !looksLikeTtsEcho(candidate, llmText)
    }
}
