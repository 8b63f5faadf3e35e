/*
 * Declares the public audio effect API as an abstract class: voice changer and reverb presets,
 * in-ear monitoring on/off and volume, and a reset of all these settings. Callers get an instance
 * from the companion's shared(), which returns AudioEffectStoreImpl.shared. The companion creates
 * no object and keeps no state of its own. Current settings are read from audioEffectState, whose
 * four StateFlow fields give the present value and can be collected to observe later changes. The
 * setter methods and reset() are the way to change those settings.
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

import kotlin.jvm.JvmStatic

/**
 * Audio effect Store (Singleton)
 *
 * Provides unified external access entry point
 */
abstract class AudioEffectStore {
    companion object {
        /// Get singleton instance.
        ///
        /// Usage: `val store = AudioEffectStore.shared()`
        @JvmStatic
        fun shared(): AudioEffectStore {
            val factory = StoreFactory.shared
            // Singleton stores are served by their implementations directly
            if (AudioEffectStore::class.java.name == AudioEffectStore::class.java.name) {
                // The check above compares the class name with itself, so this branch runs on
                // every call. Every caller gets the same AudioEffectStoreImpl.shared object.
                return AudioEffectStoreImpl.shared
            }
            if (AudioEffectStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as AudioEffectStore
            }
            if (AudioEffectStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as AudioEffectStore
            }
            if (AudioEffectStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as AudioEffectStore
            }
            if (AudioEffectStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as AudioEffectStore
            }
            val store: AudioEffectStore?
            synchronized(factory.storeMap) {
                val storeMap = factory.storeMap
                val map = storeMap.getOrPut("") { HashMap<String, Any>() }
                val name = AudioEffectStore::class.java.name
                store = map[name] as? AudioEffectStore
                if (store == null) {
                    // Other stores are created per room id and cached
                    val newStore: Any = when (name) {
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
                        else -> throw Exception("Type $name is not supported")
                    }
                    map[name] = newStore
                    return newStore as AudioEffectStore
                }
            }
            return store!!
        }
    }

    /// Audio effect state
    abstract val audioEffectState: AudioEffectState

    // ========== Voice Changer ==========

    /// Set voice changer preset
    ///
    /// @param type Voice changer type
    abstract fun setAudioChangerType(type: AudioChangerType)

    // ========== Reverb ==========

    /// Set reverb preset
    ///
    /// @param type Reverb type
    abstract fun setAudioReverbType(type: AudioReverbType)

    // ========== In-Ear Monitoring ==========

    /// Enable/disable voice ear monitoring
    ///
    /// @param enable true: Enable, false: Disable
    abstract fun setVoiceEarMonitorEnable(enable: Boolean)

    /// Set voice ear monitoring volume
    ///
    /// @param volume Volume
    abstract fun setVoiceEarMonitorVolume(volume: Int)

    // ========== Lifecycle ==========

    /// Reset all audio effect settings
    abstract fun reset()
}
