/*
 * Holds one emoji's key and name, with a reassignable emojiUrl typed Any.
 */
package io.trtc.tuikit.chat.uikit.components.emojipicker.model

open class Emoji(
    val key: String,
    val emojiName: String,
    var emojiUrl: Any = ""
)
