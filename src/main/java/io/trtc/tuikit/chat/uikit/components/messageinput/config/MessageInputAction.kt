package io.trtc.tuikit.chat.uikit.components.messageinput.config

/** The buttons of the input bar. */
enum class MessageInputActionType {
    AUDIO,
    EMOJI,
    MORE,
    SEND,
}

/** One button of the input bar, named by its type. */
data class MessageInputAction(
    val type: MessageInputActionType,
)

internal fun List<MessageInputAction>.containsType(type: MessageInputActionType): Boolean = any { it.type == type }
