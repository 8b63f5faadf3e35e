/*
 * String constants naming message action notifications, from media downloads and pins to
 * translations, edits, deletions, revokes and cleared chat history.
 */
package io.trtc.tuikit.atomicxcore.impl.message

data object MessageActionNotifyKey {
    const val MESSAGE_MEDIA_DOWNLOAD = "message_media_download"
    const val MESSAGE_MEDIA_DOWNLOAD_PROGRESS = "message_media_download_progress"
    const val MESSAGE_PIN = "message_pin"
    const val MESSAGE_TRANSLATE = "message_translate"
    const val VOICE_CONVERT_TO_TEXT = "voice_convert_to_text"
    const val MESSAGE_EDIT = "message_edit"
    const val MESSAGE_DELETE = "message_delete"
    const val MESSAGE_REVOKE = "message_revoke"
    /**
     * This value uses camel case, unlike the snake case keys above.
     */
    const val CHAT_HISTORY_CLEARED = "onChatHistoryMessageCleared"

}
