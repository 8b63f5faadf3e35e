/*
 * Declares the abstract beauty-effect contract: a state holder, setters for smoothing, whitening
 * and ruddy strength, and a reset. It also provides a static accessor that hands out a shared
 * implementation. shared() compares one class-name string against a chain of store type names.
 * Global stores come straight from their implementation singletons, while other store types go
 * through a lock-guarded two-level map held by StoreFactory. Because the compared name is taken
 * from BaseBeautyStore itself, the accessor resolves to BaseBeautyStoreImpl.shared.
 */
package io.trtc.tuikit.atomicxcore.api.device

import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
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
 * Base Beauty Store
 *
 *
 * Manages common beauty effect capabilities.
 */
abstract class BaseBeautyStore {
    /**
     * Beauty level state
     */
    abstract val baseBeautyState: BaseBeautyState

    /**
     * Set smoothing strength.
     *
     * @param smoothLevel Smoothing level
     */
    abstract fun setSmoothLevel(smoothLevel: Float)

    /**
     * Set whitening strength.
     *
     * @param whitenessLevel Whitening level
     */
    abstract fun setWhitenessLevel(whitenessLevel: Float)

    /**
     * Set ruddy strength.
     *
     * @param ruddyLevel Ruddy level
     */
    abstract fun setRuddyLevel(ruddyLevel: Float)

    /**
     * Reset all beauty parameters.
     */
    abstract fun reset()

    companion object {
        /**
         * Get the shared BaseBeautyStore instance.
         *
         * @return BaseBeautyStore instance
         */
        @JvmStatic
        fun shared(): BaseBeautyStore {
            // The factory is fetched up front, but its storeMap is only used on the cached path
            // below, where it also serves as the lock object.
            val factory = StoreFactory.shared
            // This is a fully qualified JVM name such as
            // io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore, and every branch below is
            // chosen by string comparison against it.
            val typeName = BaseBeautyStore::class.java.name
            // Global stores are served by their own singletons
            if (typeName == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as BaseBeautyStore
            }
            // typeName was built from BaseBeautyStore itself, so this comparison succeeds and the
            // BaseBeautyStoreImpl singleton is returned.
            if (typeName == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared
            }
            if (typeName == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as BaseBeautyStore
            }
            if (typeName == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as BaseBeautyStore
            }
            if (typeName == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as BaseBeautyStore
            }
            // Other stores are created once and cached in the factory under an empty live ID
            synchronized(factory.storeMap) {
                // getOrPut creates the inner map for the empty key on first use. Doing this inside
                // the synchronized block stops two threads from each installing their own inner
                // map and losing entries.
                val storeMap = factory.storeMap.getOrPut("") { HashMap() }
                // The as? cast yields null both when nothing is cached and when the cached object
                // is not a BaseBeautyStore, and either way control falls through to creating a
                // store.
                val cached = storeMap[typeName] as? BaseBeautyStore
                if (cached != null) {
                    return cached
                }
                // Each listed type name maps to its implementation, constructed with an empty live
                // ID. Any other name throws, leaving the cache unchanged.
                val store: Any = when (typeName) {
                    BarrageStore::class.java.name -> BarrageStoreImpl("")
                    BattleStore::class.java.name -> BattleStoreImpl("")
                    CoGuestStore::class.java.name -> CoGuestStoreImpl("")
                    CoHostStore::class.java.name -> CoHostStoreImpl("")
                    GiftStore::class.java.name -> GiftStoreImpl("")
                    LikeStore::class.java.name -> LikeStoreImpl("")
                    LiveAudienceStore::class.java.name -> LiveAudienceStoreImpl("")
                    LiveSeatStore::class.java.name -> LiveSeatStoreImpl("")
                    LiveSummaryStore::class.java.name -> LiveSummaryStoreImpl("")
                    AITranscriberStore::class.java.name -> AITranscriberStoreImpl("")
                    MusicStore::class.java.name -> MusicStoreImpl("")
                    RoomParticipantStore::class.java.name -> RoomParticipantStoreImpl("")
                    else -> throw Exception("Type $typeName is not supported")
                }
                // Storing under the same lock as the lookup means a later call with this type name
                // returns the cached object instead of constructing a second one.
                storeMap[typeName] = store
                return store as BaseBeautyStore
            }
        }
    }
}
