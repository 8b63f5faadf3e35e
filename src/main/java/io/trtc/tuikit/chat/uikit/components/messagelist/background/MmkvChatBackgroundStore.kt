package io.trtc.tuikit.chat.uikit.components.messagelist.background

import android.content.Context

/** Each conversation's chat background image URI, kept in the app's preferences. */
class MmkvChatBackgroundStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("chat_background", Context.MODE_PRIVATE)

    fun getBackgroundUri(conversationID: String): String? =
        preferences.getString(conversationID, null)?.takeIf { it.isNotBlank() }

    fun setBackgroundUri(conversationID: String, uri: String?) {
        preferences.edit().putString(conversationID, uri.orEmpty()).apply()
    }
}
