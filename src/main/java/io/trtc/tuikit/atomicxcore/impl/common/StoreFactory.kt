/*
 * Hands out store instances keyed by the requested store interface type. Five interface types
 * resolve to a shared instance held by their implementation class, whatever the room. Every other
 * supported type is built with the room ID on first request and cached per room in a map, and all
 * access to that map synchronizes on the map itself. Later requests for the same room and type
 * return the cached instance until removeStores drops the whole room entry; the next request after
 * that builds a fresh one.
 */
package io.trtc.tuikit.atomicxcore.impl.common

import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.api.gift.GiftStore
import io.trtc.tuikit.atomicxcore.api.live.BattleStore
import io.trtc.tuikit.atomicxcore.api.live.CoGuestStore
import io.trtc.tuikit.atomicxcore.api.live.CoHostStore
import io.trtc.tuikit.atomicxcore.api.live.LikeStore
import io.trtc.tuikit.atomicxcore.api.live.LiveAudienceStore
import io.trtc.tuikit.atomicxcore.api.live.LiveListStore
import io.trtc.tuikit.atomicxcore.api.live.LiveSeatStore
import io.trtc.tuikit.atomicxcore.api.live.LiveSummaryStore
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.impl.ai.AITranscriberStoreImpl
import io.trtc.tuikit.atomicxcore.impl.barrage.BarrageStoreImpl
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
 * Callers can reach this only through the lazily created shared instance, so they all see the same
 * cache.
 */
class StoreFactory private constructor() {
    // roomID -> (store interface class name -> store instance)
    @PublishedApi
    internal val storeMap = hashMapOf<String, HashMap<String, Any>>()

    /**
     * Drops every cached store for roomID in one step. An empty roomID is ignored, so the bucket
     * created by getStore's default empty roomID is never removed here.
     */
    fun removeStores(roomID: String) {
        if (roomID.isEmpty()) { return }
        // Locks the same map as getStore, so a removal cannot interleave with a lookup-and-insert.
        synchronized(storeMap) {
            storeMap.remove(roomID)
        }
    }

    // Global stores are singletons; all others are created once per room.
    internal inline fun <reified T : Any> getStore(roomID: String = ""): T {
        // Matching compares the fully qualified class names of the reified type, so T must be the
        // interface itself. Asking for an Impl class skips these checks and ends in the
        // unsupported branch. For these five types roomID is ignored.
        if (T::class.java.name == AudioEffectStore::class.java.name) {
            return AudioEffectStoreImpl.shared as T
        }
        if (T::class.java.name == BaseBeautyStore::class.java.name) {
            return BaseBeautyStoreImpl.shared as T
        }
        if (T::class.java.name == DeviceStore::class.java.name) {
            return DeviceStoreImpl.shared as T
        }
        if (T::class.java.name == RoomStore::class.java.name) {
            return RoomStoreImpl.shared as T
        }
        if (T::class.java.name == LiveListStore::class.java.name) {
            return LiveListStoreImpl.shared as T
        }
        // The check, create and insert steps all run under the lock, so two threads asking for the
        // same room and type get a single instance.
        return synchronized(storeMap) {
            // A room seen for the first time gets an empty bucket. For example,
            // getStore<GiftStore>("r1") on an empty map first adds "r1" -> {} and then fills it.
            val sceneMap = storeMap.getOrPut(roomID) { hashMapOf() }
            val name = T::class.java.name
            // as? T yields null when nothing is cached, which sends control into run to build the
            // store; a cached entry is returned directly.
            sceneMap[name] as? T ?: run {
                // Continuing the example, the name of GiftStore selects GiftStoreImpl("r1"), and
                // that object is stored under GiftStore's class name.
                val store: Any = when (name) {
                    BarrageStore::class.java.name -> BarrageStoreImpl(roomID)
                    BattleStore::class.java.name -> BattleStoreImpl(roomID)
                    CoGuestStore::class.java.name -> CoGuestStoreImpl(roomID)
                    CoHostStore::class.java.name -> CoHostStoreImpl(roomID)
                    GiftStore::class.java.name -> GiftStoreImpl(roomID)
                    LikeStore::class.java.name -> LikeStoreImpl(roomID)
                    LiveAudienceStore::class.java.name -> LiveAudienceStoreImpl(roomID)
                    LiveSeatStore::class.java.name -> LiveSeatStoreImpl(roomID)
                    LiveSummaryStore::class.java.name -> LiveSummaryStoreImpl(roomID)
                    AITranscriberStore::class.java.name -> AITranscriberStoreImpl(roomID)
                    MusicStore::class.java.name -> MusicStoreImpl(roomID)
                    RoomParticipantStore::class.java.name -> RoomParticipantStoreImpl(roomID)
                    else -> throw Exception("Type $name is not supported")
                }
                // Caching before returning lets the next call for this room and type take the fast
                // path.
                sceneMap[name] = store
                store as T
            }
        }
    }

    companion object {
        /**
         * Built on first access. The default mode of lazy synchronizes initialization, so only one
         * factory is ever created.
         */
        val shared by lazy { StoreFactory() }
    }
}
