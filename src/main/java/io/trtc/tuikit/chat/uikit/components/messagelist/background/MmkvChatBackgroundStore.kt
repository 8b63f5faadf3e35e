package io.trtc.tuikit.chat.uikit.components.messagelist.background

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Chat background image per conversation, kept in SharedPreferences. Stores of the same process
 * share one flow per conversation, so a change made on the settings page reaches the chat.
 */
class MmkvChatBackgroundStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBackground(conversationID: String): String? = prefs.getString(conversationID, null)

    fun observeBackground(conversationID: String): StateFlow<String?> = flowOf(conversationID).asStateFlow()

    fun setBackground(conversationID: String, url: String) {
        prefs.edit().putString(conversationID, url).apply()
        flowOf(conversationID).value = url
    }

    fun clearBackground(conversationID: String) {
        prefs.edit().remove(conversationID).apply()
        flowOf(conversationID).value = null
    }

    private fun flowOf(conversationID: String): MutableStateFlow<String?> = synchronized(flows) {
        flows.getOrPut(conversationID) { MutableStateFlow(getBackground(conversationID)) }
    }

    companion object {
        private const val PREFS_NAME = "uikit_chat_background"
        private val flows = HashMap<String, MutableStateFlow<String?>>()
    }
}
