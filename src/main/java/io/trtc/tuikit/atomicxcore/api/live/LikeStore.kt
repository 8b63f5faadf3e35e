/*
 * Defines the public contract for sending likes in a live room and reading the like state, and
 * hands out one implementation per live ID. create locks the shared factory map, finds or adds the
 * inner map for the live ID, and returns the LikeStore cached under this class name. If nothing is
 * cached yet, create builds a LikeStoreImpl and stores it, so all callers for one room share one
 * object.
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
 * create returns a LikeStoreImpl for this type, and the abstract members are implemented there.
 */
abstract class LikeStore {
    abstract val likeState: LikeState

    abstract fun sendLike(count: Int = 1, completion: CompletionHandler?)
    /**
     * Unlike the co-host listener methods, these take a non-null listener, so passing null from
     * Kotlin will not compile.
     */
    abstract fun addLikeListener(listener: LikeListener)
    abstract fun removeLikeListener(listener: LikeListener)

    companion object {
        // @JvmStatic exposes LikeStore.create to Java as a static method, and @Throws makes the
        // checked Exception visible to Java callers.
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): LikeStore {
            val factory = StoreFactory.shared
            // Global singleton stores are not kept per live room
            if (LikeStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as LikeStore
            }
            if (LikeStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as LikeStore
            }
            if (LikeStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as LikeStore
            }
            if (LikeStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as LikeStore
            }
            if (LikeStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as LikeStore
            }
            // Holding the map's lock across get and put stops two threads from both seeing no
            // entry for a live ID and caching two different stores.
            synchronized(factory.storeMap) {
                // One store instance per live room and store type
                val map = factory.storeMap.getOrPut(liveID) { HashMap() }
                val name = LikeStore::class.java.name
                // A slot holding some other type casts to null here, and is then overwritten with
                // a fresh store.
                val existing = map[name] as? LikeStore
                if (existing != null) {
                    return existing
                }
                val store: Any = when (name) {
                    BarrageStore::class.java.name -> BarrageStoreImpl(liveID)
                    BattleStore::class.java.name -> BattleStoreImpl(liveID)
                    CoGuestStore::class.java.name -> CoGuestStoreImpl(liveID)
                    CoHostStore::class.java.name -> CoHostStoreImpl(liveID)
                    GiftStore::class.java.name -> GiftStoreImpl(liveID)
                    // name equals LikeStore's class name, so this branch creates the room's store
                    // bound to liveID.
                    LikeStore::class.java.name -> LikeStoreImpl(liveID)
                    LiveAudienceStore::class.java.name -> LiveAudienceStoreImpl(liveID)
                    LiveSeatStore::class.java.name -> LiveSeatStoreImpl(liveID)
                    LiveSummaryStore::class.java.name -> LiveSummaryStoreImpl(liveID)
                    AITranscriberStore::class.java.name -> AITranscriberStoreImpl(liveID)
                    MusicStore::class.java.name -> MusicStoreImpl(liveID)
                    RoomParticipantStore::class.java.name -> RoomParticipantStoreImpl(liveID)
                    else -> throw Exception("Type $name is not supported")
                }
                // Once cached, later calls with the same liveID take the early return above. For
                // example, two create("a") calls yield one instance, and create("b") yields
                // another.
                map[name] = store
                return store as LikeStore
            }
        }
    }
}
