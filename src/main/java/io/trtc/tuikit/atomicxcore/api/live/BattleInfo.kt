package io.trtc.tuikit.atomicxcore.api.live

/**
 * One battle between hosts: its id, settings and start/end times (seconds).
 */
data class BattleInfo(
    val battleID: String = "",
    val config: BattleConfig = BattleConfig(),
    val startTime: Long = 0L,
    val endTime: Long = 0L
)

/**
 * Settings of a battle request: length in seconds, whether invitees must answer, free extra text.
 */
class BattleConfig {
    var duration: Int = 0
    var needResponse: Boolean = true
    var extensionInfo: String = ""
}

/**
 * Answer to requestBattle: the battle and each invitee's result code, or an error.
 */
interface BattleRequestCallback {
    fun onSuccess(battleInfo: BattleInfo, resultMap: Map<String, Int>)
    fun onError(code: Int, message: String)
}
