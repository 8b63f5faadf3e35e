package io.trtc.tuikit.atomicxcore.api.gift

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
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
 * Gift Function Store
 *
 * Provides state management for gift-related features: gift list, gift sending
 * and gift events of a live stream.
 *
 */
abstract class GiftStore {

    /**
     * Gift state
     */
    abstract val giftState: GiftState


    /**
     * Stores are cached per liveID, so repeated calls with the same ID return the same instance
     * until its entry leaves storeMap.
     */
    companion object {
        /**
         * Create GiftStore instance
         *
         * @param liveID Live stream ID, uniquely identifying a live stream room
         * @return GiftStore instance
         *
         */
        @Throws(Exception::class)
        @JvmStatic
        fun create(liveID: String): GiftStore {
            // The storeMap of this shared factory is both the cache and the lock, so every create
            // call for any store type serializes on it.
            val shared = StoreFactory.shared
            // Global stores are singletons, not bound to a live stream
            if (GiftStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as GiftStore
            }
            if (GiftStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as GiftStore
            }
            if (GiftStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as GiftStore
            }
            if (GiftStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as GiftStore
            }
            if (GiftStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as GiftStore
            }
            // Per-live stores are cached by live ID and class name
            synchronized(shared.storeMap) {
                // The per-stream map is inserted before the store is built, so a failed
                // construction still leaves an empty map under this liveID.
                val map = shared.storeMap.getOrPut(liveID) { HashMap() }
                val name = GiftStore::class.java.name
                // The safe cast means an entry under this name that is not a GiftStore counts as
                // missing, and the new store below overwrites it.
                val existing = map[name] as? GiftStore
                if (existing != null) {
                    return existing
                }
                // The key is GiftStore's fully qualified class name, so its branch builds
                // GiftStoreImpl. A name with no branch throws a plain Exception, which @Throws
                // exposes as checked to Java callers.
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
                // Construction and caching both happen inside the lock, so two threads racing on
                // the same liveID cannot create two stores.
                map[name] = store
                // The cast throws ClassCastException if the built object is not a GiftStore. By
                // then the object is already cached, and later calls treat that entry as missing
                // and rebuild it.
                return store as GiftStore
            }
        }
    }
    // ========================================================================
    // Gift Operations
    // ========================================================================

    /**
     * Send gift
     *
     * Send gift to specified receiver in live stream.
     *
     * @param giftID Gift ID
     * @param count Gift quantity
     * @param receiver Gift receiver
     * @param completion Completion callback
     */
    abstract fun sendGift(giftID: String, count: Int, receiver: String = "", completion: CompletionHandler?)

    /**
     * Set whether gift feature is enabled for current live stream
     *
     * @param enabled true = enable gift feature; false = disable gift feature
     * @param completion Completion callback
     */
    abstract fun setGiftEnabled(enabled: Boolean, completion: CompletionHandler?)

    /**
     * Set SDK language
     *
     * Set SDK gift language for current live stream.
     *
     * @param language Language code
     */
    abstract fun setLanguage(language: String)


    /**
     * Refresh available gift list
     *
     * Fetch latest available gift catalog.
     *
     * @param completion Completion callback
     */
    abstract fun refreshUsableGifts(completion: CompletionHandler?)
    // ========================================================================
    // Observer Pattern
    // ========================================================================

    /**
     * Add gift event listener
     *
     * Listen for gift sending events in live stream.
     *
     * @param listener Gift event listener
     */
    abstract fun addGiftListener(listener: GiftListener?)

    /**
     * Remove gift event listener
     *
     * @param listener Gift event listener
     */
    abstract fun removeGiftListener(listener: GiftListener?)
}
