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
 * Get instances through create, which gives out one shared store per liveID.
 */
abstract class CoGuestStore {

    abstract val coGuestState: CoGuestState

    /**
     * Apply for seat for co-guest
     *
     * @param seatIndex Seat index
     * @param timeout Timeout
     * @param extraInfo Extra info
     * @param completion Completion callback
     */
    abstract fun applyForSeat(seatIndex: Int, timeout: Int, extraInfo: String?, completion: CompletionHandler?)

    /**
     * Cancel application for co-guest
     *
     * @param completion Completion callback
     */
    abstract fun cancelApplication(completion: CompletionHandler?)

    /**
     * Accept application for co-guest
     *
     * @param userID User ID
     * @param completion Completion callback
     */
    abstract fun acceptApplication(userID: String?, completion: CompletionHandler?)

    /**
     * Invite user to co-guest
     *
     * @param inviteeID Invitee ID
     * @param seatIndex Seat index
     * @param timeout Timeout
     * @param extraInfo Extra info
     * @param completion Completion callback
     */
    abstract fun inviteToSeat(inviteeID: String?, seatIndex: Int, timeout: Int, extraInfo: String?, completion: CompletionHandler?)

    /**
     * Accept invitation for co-guest
     *
     * @param inviterID Inviter ID
     * @param completion Completion callback
     */
    abstract fun acceptInvitation(inviterID: String?, completion: CompletionHandler?)

    /**
     * Reject application for co-guest
     *
     * @param userID User ID
     * @param completion Completion callback
     */
    abstract fun rejectApplication(userID: String?, completion: CompletionHandler?)

    /**
     * Cancel invitation for co-guest
     *
     * @param inviteeID Invitee ID
     * @param completion Completion callback
     */
    abstract fun cancelInvitation(inviteeID: String?, completion: CompletionHandler?)

    /**
     * Reject invitation for co-guest
     *
     * @param inviterID Inviter ID
     * @param completion Completion callback
     */
    abstract fun rejectInvitation(inviterID: String?, completion: CompletionHandler?)

    /**
     * Disconnect co-guest
     *
     * @param completion Completion callback
     */
    abstract fun disconnect(completion: CompletionHandler?)

    /**
     * Set layout template
     *
     * @param template Layout template
     * @param completion Completion callback
     */
    abstract fun setLayoutTemplate(
        template: CoGuestLayoutTemplate,
        completion: CompletionHandler?
    )

    /**
     * Add host listener
     *
     * @param listener Host listener
     */
    abstract fun addHostListener(listener: HostListener)

    /**
     * Remove host listener
     *
     * @param listener Host listener
     */
    abstract fun removeHostListener(listener: HostListener)

    /**
     * Add guest listener
     *
     * @param listener Guest listener
     */
    abstract fun addGuestListener(listener: GuestListener)

    /**
     * Remove guest listener
     *
     * @param listener Guest listener
     */
    abstract fun removeGuestListener(listener: GuestListener)


    companion object {
        // With @JvmStatic, Java can call CoGuestStore.create directly. @Throws lets Java callers
        // catch the Exception raised for an unsupported store type.
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): CoGuestStore {
            // The factory map is keyed first by liveID and then by store class name.
            val factory = StoreFactory.shared
            val storeName = CoGuestStore::class.java.name
            // Device and room-wide stores come from their Impl's shared field whatever the liveID.
            // A null shared field throws NullPointerException.
            return if (storeName == AudioEffectStore::class.java.name) {
                (AudioEffectStoreImpl.shared ?: throw NullPointerException("null cannot be cast to non-null type io.trtc.tuikit.atomicxcore.api.live.CoGuestStore")) as CoGuestStore
            } else if (storeName == BaseBeautyStore::class.java.name) {
                (BaseBeautyStoreImpl.shared ?: throw NullPointerException("null cannot be cast to non-null type io.trtc.tuikit.atomicxcore.api.live.CoGuestStore")) as CoGuestStore
            } else if (storeName == DeviceStore::class.java.name) {
                (DeviceStoreImpl.shared ?: throw NullPointerException("null cannot be cast to non-null type io.trtc.tuikit.atomicxcore.api.live.CoGuestStore")) as CoGuestStore
            } else if (storeName == RoomStore::class.java.name) {
                (RoomStoreImpl.shared ?: throw NullPointerException("null cannot be cast to non-null type io.trtc.tuikit.atomicxcore.api.live.CoGuestStore")) as CoGuestStore
            } else if (storeName == LiveListStore::class.java.name) {
                (LiveListStoreImpl.shared ?: throw NullPointerException("null cannot be cast to non-null type io.trtc.tuikit.atomicxcore.api.live.CoGuestStore")) as CoGuestStore
            } else {
                // The lock covers lookup, construction and insert. Concurrent calls for the same
                // liveID therefore get one instance, and store constructors run while the lock is
                // held.
                synchronized(factory.storeMap) {
                    val storeMap = factory.storeMap
                    // The first call for a liveID creates its empty inner map. Nothing here ever
                    // removes it.
                    val existingRoomStoreMap = storeMap.getOrPut(liveID) { HashMap<String, Any>() }
                    // At runtime the cast checks only that the entry is a HashMap. Key and value
                    // types are erased and go unchecked.
                    @Suppress("UNCHECKED_CAST")
                    val roomStoreMap = existingRoomStoreMap as HashMap<String, Any>
                    // An entry that is not a CoGuestStore is replaced by a new one
                    val existingStore = roomStoreMap[storeName] as? CoGuestStore
                    // A cached store is returned as is. liveID is not passed to it again.
                    if (existingStore != null) {
                        return existingStore
                    }
                    // The store to build is chosen by class name. Since storeName is
                    // CoGuestStore's name, CoGuestStoreImpl(liveID) is built.
                    val newStore: Any = when (storeName) {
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
                        else -> throw Exception("Type $storeName is not supported")
                    }
                    // Cached under the class name, so later create calls with the same liveID
                    // return this instance.
                    roomStoreMap[storeName] = newStore
                    // The cast happens after caching, so the map already holds the new store when
                    // it is returned.
                    return newStore as CoGuestStore
                }
            }
        }
    }
}
