package io.trtc.tuikit.atomicxcore.api.message

/** How to forward: merged (with a title and summary lines) or one by one. */
data class ForwardMessageOption(
    val forwardType: MessageForwardType = MessageForwardType.SEPARATE,
    val mergedForwardInfo: MergedForwardInfo? = null,
    val sendMessageOption: SendMessageOption? = null
) {
    /** What a merged forward shows: title, summary lines, and text for clients that cannot show it. */
    data class MergedForwardInfo(
        val title: String,
        val abstractList: List<String> = emptyList(),
        val compatibleText: String = ""
    )
}
