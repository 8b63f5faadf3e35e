/*
 * Declares the audience-management contract for one live room: reading audience state, registering
 * listeners, fetching the audience list, muting, removing users, and granting or revoking
 * administrator rights, with results reported through an optional completion handler. Callers
 * obtain instances only through the companion create. It keeps them in the shared StoreFactory
 * map, keyed first by live ID and then by store class name. Repeated create calls for the same
 * live ID therefore share one implementation object, including its state and listeners.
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

abstract class LiveAudienceStore {

    /**
     * Every holder of the same room's store reads this one state object, because create hands out
     * a single instance per live ID.
     */
    abstract val liveAudienceState: LiveAudienceState

    /**
     * The instance is shared per live ID, so a listener added through one caller's reference sits
     * on the same object that every other caller holds.
     */
    abstract fun addLiveAudienceListener(listener: LiveAudienceListener)

    abstract fun removeLiveAudienceListener(listener: LiveAudienceListener)

    /**
     * completion is nullable here and in the methods below, so a caller may pass no callback.
     */
    abstract fun fetchAudienceList(completion: CompletionHandler?)

    abstract fun disableSendMessage(userID: String?, isDisable: Boolean, completion: CompletionHandler?)

    abstract fun kickUserOutOfRoom(userID: String?, completion: CompletionHandler?)

    abstract fun setAdministrator(userID: String?, completion: CompletionHandler?)

    abstract fun revokeAdministrator(userID: String?, completion: CompletionHandler?)

    companion object {
        // Returns the store cached for this live room, creating and caching it on first use.
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): LiveAudienceStore {
            val shared = StoreFactory.shared
            // These checks compare this class name with store types that have one process-wide
            // instance, and return that shared instance on a match. They run before the per-room
            // map is consulted.
            if (LiveAudienceStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as LiveAudienceStore
            }
            if (LiveAudienceStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as LiveAudienceStore
            }
            if (LiveAudienceStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as LiveAudienceStore
            }
            if (LiveAudienceStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as LiveAudienceStore
            }
            if (LiveAudienceStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as LiveAudienceStore
            }
            // Locking storeMap makes lookup, construction and insertion a single step, so
            // concurrent calls for the same room end with one instance.
            synchronized(shared.storeMap) {
                // The inner map for a live ID is created on first use and holds one entry per
                // store class name.
                val map = shared.storeMap.getOrPut(liveID) { HashMap() }
                val name = LiveAudienceStore::class.java.name
                // The safe cast yields null when there is no entry, and execution then falls
                // through to build a new store.
                val cached = map[name] as? LiveAudienceStore
                if (cached != null) {
                    return cached
                }
                // The store is chosen by class name, which here is always LiveAudienceStore's. For
                // example, create("room1") builds LiveAudienceStoreImpl("room1"). A second
                // create("room1") returns that object from the cache, while create("room2") builds
                // a separate one.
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
                // Caching the store before returning is what lets later calls for this live ID
                // reuse it.
                map[name] = store
                return store as LiveAudienceStore
            }
        }
    }
}
