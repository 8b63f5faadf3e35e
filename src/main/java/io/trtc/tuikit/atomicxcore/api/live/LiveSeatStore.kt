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
 * Seat store for one live room. The two stream-user sets are typed as read-only Set but are
 * created as mutable sets.
 */
abstract class LiveSeatStore {

    /**
     * IDs of users that have an audio stream
     */
    internal val hasAudioStreamUserList: Set<String> = mutableSetOf()

    /**
     * IDs of users that have a video stream
     */
    internal val hasVideoStreamUserList: Set<String> = mutableSetOf()

    /**
     * Seat state data container
     */
    abstract val liveSeatState: LiveSeatState

    /**
     * Repeated create calls with the same liveID return the same cached object instead of building
     * a new one.
     */
    companion object {
        /**
         * Get the instance of LiveSeatStore for the given live room
         */
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): LiveSeatStore {
            // storeMap is shared by every store type. It is keyed first by liveID, then by the
            // store's class name.
            val factory = StoreFactory.shared
            // Shared stores are not bound to a live room
            when (LiveSeatStore::class.java.name) {
                // These branches ignore liveID and return one process-wide instance. That instance
                // is never put into storeMap.
                AudioEffectStore::class.java.name -> return AudioEffectStoreImpl.shared as LiveSeatStore
                BaseBeautyStore::class.java.name -> return BaseBeautyStoreImpl.shared as LiveSeatStore
                DeviceStore::class.java.name -> return DeviceStoreImpl.shared as LiveSeatStore
                RoomStore::class.java.name -> return RoomStoreImpl.shared as LiveSeatStore
                LiveListStore::class.java.name -> return LiveListStoreImpl.shared as LiveSeatStore
            }
            // Other stores are cached per live room and store type
            return synchronized(factory.storeMap) {
                // getOrPut inserts the per-room map before the type is checked, so an unsupported
                // type still leaves an empty map under liveID.
                val stores = factory.storeMap.getOrPut(liveID) { HashMap() }
                val name = LiveSeatStore::class.java.name
                // The safe cast turns an entry of an unexpected type into null, so it gets
                // replaced below instead of raising ClassCastException.
                val cached = stores[name] as? LiveSeatStore
                if (cached != null) {
                    cached
                } else {
                    // Each supported name maps to its implementation built for liveID. An unknown
                    // name throws Exception, which @Throws declares for Java callers.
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
                    // Lookup, creation and storing all run under the storeMap lock, so concurrent
                    // callers for one liveID share a single instance.
                    stores[name] = created
                    created as LiveSeatStore
                }
            }
        }
    }

    /**
     * Leave the seat
     *
     * @param completion Callback for operation result
     */
    abstract fun leaveSeat(completion: CompletionHandler?)

    /**
     * Take a seat
     *
     * @param seatIndex Target seat index
     * @param completion Callback for operation result
     */
    abstract fun takeSeat(seatIndex: Int, completion: CompletionHandler?)

    /**
     * Move a user to another seat
     *
     * @param userID User ID
     * @param targetIndex Target seat index
     * @param policy Move seat policy (default: ABORT_WHEN_OCCUPIED)
     * @param completion Callback for operation result
     */
    abstract fun moveUserToSeat(
        userID: String?,
        targetIndex: Int,
        policy: MoveSeatPolicy? = MoveSeatPolicy.ABORT_WHEN_OCCUPIED,
        completion: CompletionHandler?
    )

    /**
     * Change seat layout mode
     *
     * @param mode Seat layout mode
     * @param completion Callback for operation result
     */
    abstract fun setSeatMode(mode: SeatMode, completion: CompletionHandler?)

    /**
     * Lock the seat
     *
     * @param seatIndex Seat index to lock
     * @param completion Callback for operation result
     */
    abstract fun lockSeat(seatIndex: Int, completion: CompletionHandler?)

    /**
     * Unlock seat
     *
     * @param seatIndex Seat index to unlock
     * @param completion Callback for operation result
     */
    abstract fun unlockSeat(seatIndex: Int, completion: CompletionHandler?)

    /**
     * Set featured anchor
     *
     * @param userID User ID
     * @param completion Callback for operation result
     */
    abstract fun setFeaturedHost(userID: String, completion: CompletionHandler?)

    /**
     * Revoke featured anchor
     *
     * @param userID User ID
     * @param completion Callback for operation result
     */
    abstract fun revokeFeaturedHost(userID: String, completion: CompletionHandler?)

    /**
     * Kick user off seat
     *
     * @param userID User ID
     * @param completion Callback for operation result
     */
    abstract fun kickUserOutOfSeat(userID: String?, completion: CompletionHandler?)

    /**
     * Open microphone
     *
     * @param completion Callback for operation result
     */
    abstract fun unmuteMicrophone(completion: CompletionHandler?)

    /**
     * Close microphone
     */
    abstract fun muteMicrophone()

    /**
     * Open remote microphone
     *
     * @param userID Target user ID
     * @param policy Device control policy
     * @param completion Callback for operation result
     */
    abstract fun openRemoteMicrophone(
        userID: String?,
        policy: DeviceControlPolicy,
        completion: CompletionHandler?
    )

    /**
     * Close remote microphone
     *
     * @param userID Target user ID
     * @param completion Callback for operation result
     */
    abstract fun closeRemoteMicrophone(userID: String?, completion: CompletionHandler?)

    /**
     * Open remote camera
     *
     * @param userID Target user ID
     * @param policy Device control policy
     * @param completion Callback for operation result
     */
    abstract fun openRemoteCamera(
        userID: String?,
        policy: DeviceControlPolicy,
        completion: CompletionHandler?
    )

    /**
     * Close remote camera
     *
     * @param userID Target user ID
     * @param completion Callback for operation result
     */
    abstract fun closeRemoteCamera(
        userID: String?,
        completion: CompletionHandler?
    )

    /**
     * Add live seat event listener
     *
     * @param listener Seat event listener
     */
    abstract fun addLiveSeatEventListener(listener: LiveSeatListener)

    /**
     * Remove live seat event listener
     *
     * @param listener Seat event listener
     */
    abstract fun removeLiveSeatEventListener(listener: LiveSeatListener)
}
