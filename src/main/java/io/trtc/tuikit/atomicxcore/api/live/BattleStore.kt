/*
 * Declares the battle contract: listener registration, an observable battleState, and request,
 * cancel, accept, reject and exit operations that report through callbacks. create(liveID) is the
 * entry point. It first compares the store name against five global singleton store names. It then
 * looks up or builds a room-scoped instance in StoreFactory.shared's storeMap, keyed by liveID and
 * then by class name. Repeated calls with the same liveID therefore return one cached
 * BattleStoreImpl, while a different liveID gets its own.
 */
package io.trtc.tuikit.atomicxcore.api.live

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.api.gift.GiftStore
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.impl.ai.AITranscriberStoreImpl
import io.trtc.tuikit.atomicxcore.impl.barrage.BarrageStoreImpl
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory
import io.trtc.tuikit.atomicxcore.impl.device.AudioEffectStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.BaseBeautyStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.DeviceStoreImpl
import io.trtc.tuikit.atomicxcore.impl.device.MusicStoreImpl
import io.trtc.tuikit.atomicxcore.impl.gift.GiftStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.BattleStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.CoGuestStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.CoHostStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LikeStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveAudienceStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveListStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveSeatStoreImpl
import io.trtc.tuikit.atomicxcore.impl.live.LiveSummaryStoreImpl
import io.trtc.tuikit.atomicxcore.impl.room.RoomParticipantStoreImpl
import io.trtc.tuikit.atomicxcore.impl.room.RoomStoreImpl

abstract class BattleStore {

    abstract fun addBattleListener(listener: BattleListener?)

    abstract fun removeBattleListener(listener: BattleListener?)

    abstract val battleState: BattleState

    abstract fun requestBattle(
        config: BattleConfig,
        userIDList: List<String>,
        timeout: Int,
        completion: BattleRequestCallback?
    )

    abstract fun cancelBattleRequest(
        battleID: String?,
        userIDList: List<String>,
        completion: CompletionHandler?
    )

    abstract fun acceptBattle(battleID: String?, completion: CompletionHandler?)

    abstract fun rejectBattle(battleID: String?, completion: CompletionHandler?)

    abstract fun exitBattle(battleID: String?, completion: CompletionHandler?)

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): BattleStore {
            // storeMap maps a liveID to an inner map from store class name to store instance, and
            // every store type in the when below shares it.
            val factory = StoreFactory.shared
            // This is BattleStore's fully qualified name, so none of the five global comparisons
            // match and control always reaches the synchronized cache.
            val storeName = BattleStore::class.java.name
            // Global stores are singletons, independent of the live room
            if (storeName == AudioEffectStore::class.java.name) {
                // Each global branch returns a process-wide singleton without reading liveID or
                // touching storeMap.
                return AudioEffectStoreImpl.shared as BattleStore
            }
            if (storeName == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as BattleStore
            }
            if (storeName == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as BattleStore
            }
            if (storeName == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as BattleStore
            }
            if (storeName == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as BattleStore
            }
            // Room-scoped stores are cached per live ID and store type
            synchronized(factory.storeMap) {
                // The first call for a liveID adds an empty inner map; later calls reuse it.
                val stores = factory.storeMap.getOrPut(liveID) { HashMap() }
                val name = BattleStore::class.java.name
                // The safe cast gives null for a missing entry and also for an entry of another
                // type, and either case falls through to building a new store.
                val existing = stores[name] as? BattleStore
                if (existing != null) {
                    return existing
                }
                // Selection is by class name, so for this class the BattleStoreImpl branch runs.
                // For example, create("room1") builds BattleStoreImpl("room1") and create("room2")
                // builds a separate one.
                val store: Any = when (name) {
                    BarrageStore::class.java.name -> BarrageStoreImpl(liveID)
                    BattleStore::class.java.name -> BattleStoreImpl(liveID)
                    CoGuestStore::class.java.name -> CoGuestStoreImpl(liveID)
                    CoHostStore::class.java.name -> CoHostStoreImpl(liveID)
                    GiftStore::class.java.name -> GiftStoreImpl(liveID)
                    LikeStore::class.java.name -> LikeStoreImpl(liveID)
                    LiveAudienceStore::class.java.name -> LiveAudienceStoreImpl(liveID)
                    LiveSeatStore::class.java.name -> LiveSeatStoreImpl(liveID)
                    LiveSummaryStore::class.java.name -> LiveSummaryStoreImpl(liveID)
                    AITranscriberStore::class.java.name -> AITranscriberStoreImpl(liveID)
                    MusicStore::class.java.name -> MusicStoreImpl(liveID)
                    RoomParticipantStore::class.java.name -> RoomParticipantStoreImpl(liveID)
                    else -> throw Exception("Type $name is not supported")
                }
                // Caching before returning lets the next create with the same liveID return at the
                // earlier existing check.
                stores[name] = store
                // The unchecked cast throws ClassCastException if the built object is not a
                // BattleStore.
                return store as BattleStore
            }
        }
    }
}
