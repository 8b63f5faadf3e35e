package io.trtc.tuikit.atomicxcore.impl.live

/**
 * Private to this file, so the same constant names in the other store files do not clash.
 */
private const val kQueryState           = "BattleModule.queryState"
private const val kRequestBattle        = "BattleModule.requestBattle"
private const val kCancelBattleRequest  = "BattleModule.cancelBattleRequest"
private const val kAcceptBattle         = "BattleModule.acceptBattle"
private const val kRejectBattle         = "BattleModule.rejectBattle"
private const val kExitBattle           = "BattleModule.exitBattle"
private const val stateChannel          = "BattleModule.stateChanged"
private const val eventChannel          = "BattleModule.event"
