/*
 * Observable names of the conversation groups, the key every group operation uses.
 */
package io.trtc.tuikit.atomicxcore.api.conversation

import kotlinx.coroutines.flow.StateFlow

data class ConversationGroupState(val groupList: StateFlow<List<String>>)
