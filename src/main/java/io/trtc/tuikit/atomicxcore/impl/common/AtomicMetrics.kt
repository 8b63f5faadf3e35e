package io.trtc.tuikit.atomicxcore.impl.common

/** Feature codes that DataReport sends as UIComponentType when a chat store's entry point is used. */
enum class AtomicMetrics(val value: Int) {
    CONTACT(1),
    CONVERSATION_GROUP(2),
    GROUP(3),
    GROUP_MEMBER(4),
    MESSAGE_LIST(5),
    MESSAGE_INPUT(6),
    MESSAGE_ACTION(7),
    SEARCH(8)
}

/** Codes of user interactions reported the same way. */
enum class InteractionMetrics(val value: Int) {
    MESSAGE_SEND(100)
}
