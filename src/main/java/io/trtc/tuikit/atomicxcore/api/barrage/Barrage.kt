package io.trtc.tuikit.atomicxcore.api.barrage

import io.trtc.tuikit.atomicxcore.api.live.LiveUserInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * One chat message of a live: text, or custom data under a business id.
 */
data class Barrage(
    val liveID: String = "",
    val sender: LiveUserInfo = LiveUserInfo(),
    val sequence: Long = 0L,
    val timestampInSecond: Long = 0L,
    val messageType: BarrageType = BarrageType.TEXT,
    val textContent: String = "",
    val extensionInfo: Map<String, String> = emptyMap(),
    val businessID: String = "",
    val data: String = ""
)

enum class BarrageType(val value: Int) { TEXT(0), CUSTOM(1) }

data class BarrageState(
    val messageList: StateFlow<List<Barrage>>,
    val isMessageDisable: StateFlow<Boolean>
)

/**
 * Custom (non-text) live messages, as one event each.
 */
sealed class CustomMessageEvent {
    data class CustomMessageReceived(val barrage: Barrage) : CustomMessageEvent()
}
