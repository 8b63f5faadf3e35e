/*
 * Exposes a live's summary state through an abstract store, and hands out instances from a factory
 * that caches them per live ID. The create call locks the shared store map and finds or builds the
 * inner map for the live ID. It then returns the instance already stored under this class's name,
 * or builds, stores and returns a new one. Repeated calls with the same live ID get one shared
 * instance, and each distinct live ID gets its own.
 */
package io.trtc.tuikit.atomicxcore.api.live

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

abstract class LiveSummaryStore {
    abstract val liveSummaryState: LiveSummaryState

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): LiveSummaryStore {
            // The shared factory owns storeMap, a cache keyed first by live ID and then by store
            // type name.
            val shared = StoreFactory.shared
            // Global stores are singletons, not bound to a live
            if (LiveSummaryStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as LiveSummaryStore
            }
            if (LiveSummaryStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as LiveSummaryStore
            }
            if (LiveSummaryStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as LiveSummaryStore
            }
            if (LiveSummaryStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as LiveSummaryStore
            }
            if (LiveSummaryStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as LiveSummaryStore
            }
            // Per-live stores are cached by live ID and store type name
            synchronized(shared.storeMap) {
                // Locking storeMap makes lookup and insert one step, so two threads asking for the
                // same live ID cannot both build a store; getOrPut adds an empty inner map the
                // first time a live ID appears.
                val map = shared.storeMap.getOrPut(liveID) { HashMap() }
                val name = LiveSummaryStore::class.java.name
                // The as? cast yields null both when the slot is empty and when it holds an object
                // of another type, and either case builds a new instance.
                val store = map[name] as? LiveSummaryStore
                if (store == null) {
                    // Here name always equals this class's name, so the when takes the
                    // LiveSummaryStoreImpl branch; create("room1") stores
                    // LiveSummaryStoreImpl("room1").
                    val created: Any = when (name) {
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
                    // Storing before returning is what makes a later create with the same live ID
                    // return this instance.
                    map[name] = created
                    return created as LiveSummaryStore
                }
                // Cache hit: the instance from an earlier call is returned unchanged.
                return store
            }
        }
    }
}
