/*
 * Defines the public contract for linking this live host with another host, and hands out one
 * implementation per live room. Callers get an instance through create, which locks the shared
 * factory map and looks up the entry for the live ID and this class name. If no entry exists,
 * create builds a CoHostStoreImpl and caches it. Every caller that passes the same live ID gets
 * the same object, and so reads the same coHostState.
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

/**
 * create returns a CoHostStoreImpl for this type, so the abstract members below are implemented
 * there.
 */
abstract class CoHostStore {
    abstract val coHostState: CoHostState

    /**
     * Results for this and the calls below come back through the optional completion handler
     * rather than a return value.
     */
    abstract fun getCoHostCandidates(cursor: String, completion: CompletionHandler?)
    abstract fun requestHostConnection(targetHostLiveID: String?, layoutTemplate: CoHostLayoutTemplate, timeout: Int, extraInfo: String?, completion: CompletionHandler?)
    /**
     * Cancel, accept and reject each name the other host's live ID, while exitHostConnection takes
     * no ID.
     */
    abstract fun cancelHostConnection(toHostLiveID: String?, completion: CompletionHandler?)
    abstract fun exitHostConnection(completion: CompletionHandler?)
    abstract fun acceptHostConnection(fromHostLiveID: String?, completion: CompletionHandler?)
    abstract fun rejectHostConnection(fromHostLiveID: String?, completion: CompletionHandler?)
    abstract fun muteRemoteHostAudio(liveID: String, isMuted: Boolean, completion: CompletionHandler?)
    /**
     * Both listener methods accept a nullable listener, so the implementation decides how null is
     * treated.
     */
    abstract fun addCoHostListener(listener: CoHostListener?)
    abstract fun removeCoHostListener(listener: CoHostListener?)

    companion object {
        // @JvmStatic lets Java call CoHostStore.create directly, and @Throws declares the checked
        // Exception that Java callers must handle.
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): CoHostStore {
            // The factory is shared across all store types, so CoHostStore and LikeStore instances
            // for a room sit side by side in its map.
            val factory = StoreFactory.shared
            // Global singleton stores are not kept per live room
            if (CoHostStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as CoHostStore
            }
            if (CoHostStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as CoHostStore
            }
            if (CoHostStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as CoHostStore
            }
            if (CoHostStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as CoHostStore
            }
            if (CoHostStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as CoHostStore
            }
            // Locking the shared map turns the look-up and the insert into one step, so two
            // threads asking for the same live ID cannot each build their own store.
            synchronized(factory.storeMap) {
                // One store instance per live room and store type
                val map = factory.storeMap.getOrPut(liveID) { HashMap() }
                val name = CoHostStore::class.java.name
                // The safe cast yields null if the slot holds an object that is not a CoHostStore;
                // in that case a new store is built and replaces the old one below.
                val existing = map[name] as? CoHostStore
                if (existing != null) {
                    return existing
                }
                val store: Any = when (name) {
                    BarrageStore::class.java.name -> BarrageStoreImpl(liveID)
                    BattleStore::class.java.name -> BattleStoreImpl(liveID)
                    CoGuestStore::class.java.name -> CoGuestStoreImpl(liveID)
                    // name was set to CoHostStore's own class name just above, so this branch
                    // builds the store and binds it to liveID.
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
                // Caching under the class name makes later calls reuse the store: create("a")
                // twice returns one object, while create("b") builds a second, separate one.
                map[name] = store
                return store as CoHostStore
            }
        }
    }
}
