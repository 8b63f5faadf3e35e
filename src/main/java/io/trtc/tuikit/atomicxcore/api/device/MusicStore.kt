/*
 * Declares the background-music controls for a live room and a factory that returns one cached
 * implementation per live ID. Callers get an instance from create, register MusicListener objects,
 * then drive playback with startPlay, pausePlay, resumePlay, seek and stopPlay, and tune it with
 * setMusicVolume and setPitch. Current playback data is read through musicState. The factory
 * shares StoreFactory.shared.storeMap with the other store types, so every store made for the same
 * live ID sits in one inner map keyed by class name.
 */
package io.trtc.tuikit.atomicxcore.api.device

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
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
import kotlin.Deprecated
import kotlin.ReplaceWith

/**
 * MusicStore
 *
 * Provides the ability to control background music playback
 */
abstract class MusicStore {

    /**
     * Declared as val, so callers can read the state object but cannot replace it.
     */
    abstract val musicState: MusicState

    /**
     * Add music callback listener
     *
     * @param listener Callback listener
     */
    abstract fun addMusicListener(listener: MusicListener)

    /**
     * Remove music callback listener
     *
     * @param listener Callback listener
     */
    abstract fun removeMusicListener(listener: MusicListener)

    /**
     * Start playing background music
     *
     * @param param Audio music parameters
     * @param completion Completion callback
     */
    abstract fun startPlay(param: AudioMusicParam, completion: CompletionHandler?)

    /**
     * Start playing background music
     *
     * @param url Music file path
     * @param completion Completion callback
     */
    @Deprecated(
        message = "Use startPlay(param: AudioMusicParam, completion) instead.",
        replaceWith = ReplaceWith("startPlay(AudioMusicParam(path = url), completion)"),
        level = DeprecationLevel.WARNING
    )
    /**
     * The ReplaceWith hint maps url onto the path field of AudioMusicParam, so IDEs can rewrite
     * calls, and the WARNING level keeps existing calls compiling.
     */
    abstract fun startPlay(url: String, completion: CompletionHandler?)

    /**
     * Pause music playback
     */
    abstract fun pausePlay()

    /**
     * Resume music playback
     */
    abstract fun resumePlay()

    /**
     * Stop music playback
     */
    abstract fun stopPlay()

    /**
     * Seek playback progress
     *
     * @param ms Target Playback position in milliseconds
     */
    abstract fun seek(ms: Int)

    /**
     * Set music volume
     *
     * @param volume Volume level
     */
    abstract fun setMusicVolume(volume: Int)

    /**
     * Set the audio pitch value
     *
     * @param pitch The pitch value to be set
     */
    abstract fun setPitch(pitch: Double)

    companion object {

        /**
         * Create a MusicStore instance
         *
         * @param liveID Live ID
         * @return MusicStore instance
         */
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): MusicStore {
            var result: MusicStore? = null

            // The subject is always MusicStore::class.java, which differs from each of the five
            // singleton classes listed, so control reaches the else branch and the per-live-ID
            // cache.
            when (MusicStore::class.java) {
                AudioEffectStore::class.java -> result = AudioEffectStoreImpl.shared as MusicStore
                BaseBeautyStore::class.java -> result = BaseBeautyStoreImpl.shared as MusicStore
                DeviceStore::class.java -> result = DeviceStoreImpl.shared as MusicStore
                RoomStore::class.java -> result = RoomStoreImpl.shared as MusicStore
                LiveListStore::class.java -> result = LiveListStoreImpl.shared as MusicStore
                else -> {
                    val storeFactory = StoreFactory.shared
                    // Locking the shared outer map makes lookup and insertion one step, so two
                    // threads asking for the same liveID cannot each build their own instance.
                    synchronized(storeFactory.storeMap) {
                        var storeMap = storeFactory.storeMap[liveID]
                        // The first store requested for a liveID creates that ID's inner map, and
                        // later stores for the same ID reuse it.
                        if (storeMap == null) {
                            storeMap = HashMap()
                            storeFactory.storeMap[liveID] = storeMap
                        }

                        val name = MusicStore::class.java.name
                        // The as? cast yields null when nothing is stored under this name, so the
                        // cached instance is returned only on a hit.
                        result = storeMap[name] as? MusicStore
                        if (result != null) {
                            // return@synchronized leaves only the locked block, not create; result
                            // already holds the cached instance and reaches the final return.
                            return@synchronized
                        }

                        // Here name is MusicStore's class name, so the MusicStoreImpl branch is
                        // chosen; the else throw covers names not in the table.
                        val implementation: Any = when (name) {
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
                        // Storing the new object means a second create("room1") gets this same
                        // instance instead of a fresh one.
                        storeMap[name] = implementation
                        result = implementation as MusicStore
                    }
                }
            }

            // result is non-null here because each path either assigned it or threw.
            return result!!
        }
    }
}
