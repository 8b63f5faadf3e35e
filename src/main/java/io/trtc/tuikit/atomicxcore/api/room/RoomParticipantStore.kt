/*
 * Declares the room participant API as an abstract store and supplies its factory. Callers get an
 * instance from create(roomID), read the state property, register listeners, and then call the
 * listing, role, mute, device-request and kick operations. Every operation except muteMicrophone
 * reports its outcome through an optional completion handler. create keeps one instance per room
 * ID and class name in the shared StoreFactory map, and it locks that map while reading or writing
 * it.
 */
package io.trtc.tuikit.atomicxcore.api.room

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceType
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
 * Callers get instances through the companion create function; concrete behaviour comes from the
 * implementation that create builds.
 */
abstract class RoomParticipantStore {
    abstract val state: RoomParticipantState

    /**
     * The listener parameters are nullable, so callers may pass null; the shown code does not say
     * what happens with a null listener.
     */
    abstract fun addRoomParticipantListener(listener: RoomParticipantListener?)
    abstract fun removeRoomParticipantListener(listener: RoomParticipantListener?)

    // Get participant list
    abstract fun getParticipantList(cursor: String?, completion: ListResultCompletionHandler<RoomParticipant>?)
    // Get audience list
    abstract fun getAudienceList(cursor: String?, completion: ListResultCompletionHandler<RoomUser>?)
    // Search users within room by keyword
    abstract fun searchUsers(keyword: String, completion: ListResultCompletionHandler<RoomUser>?)

    // Audience / participant role management
    abstract fun promoteAudienceToParticipant(userID: String, completion: CompletionHandler?)
    /**
     * Takes only the target's userID; the completion handler, when given, receives the result.
     */
    abstract fun demoteParticipantToAudience(userID: String, completion: CompletionHandler?)

    // Admin / Owner role management
    abstract fun setAdmin(userID: String, completion: CompletionHandler?)
    /**
     * Like setAdmin, this takes the target's userID and an optional completion.
     */
    abstract fun revokeAdmin(userID: String, completion: CompletionHandler?)
    abstract fun transferOwner(userID: String, completion: CompletionHandler?)

    // Room-level mute
    abstract fun disableAllMessages(disable: Boolean, completion: CompletionHandler?)
    /**
     * Unlike disableAllMessages, this takes a userID, so it targets one user; the disable flag
     * selects between turning messages off and turning them back on.
     */
    abstract fun disableUserMessage(userID: String, disable: Boolean, completion: CompletionHandler?)
    abstract fun disableAllDevices(device: DeviceType, disable: Boolean, completion: CompletionHandler?)
    /**
     * Takes the same DeviceType as disableAllDevices but adds a userID, so it targets one
     * participant instead of the room.
     */
    abstract fun closeParticipantDevice(userID: String, device: DeviceType, completion: CompletionHandler?)

    // Participant self microphone control
    abstract fun muteMicrophone()
    /**
     * Unmuting takes a completion handler, but muteMicrophone above does not, so mute gives the
     * caller no result callback.
     */
    abstract fun unmuteMicrophone(completion: CompletionHandler?)

    // Invite / request flow. `timeout` defaults to 0.
    abstract fun requestToOpenDevice(device: DeviceType, timeout: Int = 0, completion: CompletionHandler?)
    abstract fun cancelOpenDeviceRequest(device: DeviceType, completion: CompletionHandler?)
    /**
     * Approve and reject take the requester's userID after the device.
     */
    abstract fun approveOpenDeviceRequest(device: DeviceType, userID: String, completion: CompletionHandler?)
    abstract fun rejectOpenDeviceRequest(device: DeviceType, userID: String, completion: CompletionHandler?)
    /**
     * The inviter names the invitee by userID, and timeout has the same default of 0 as
     * requestToOpenDevice.
     */
    abstract fun inviteToOpenDevice(userID: String, device: DeviceType, timeout: Int = 0, completion: CompletionHandler?)
    abstract fun cancelOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?)
    /**
     * The accept, decline and cancel invitation calls take userID before device, which is the
     * reverse of the approve/reject pair, so positional arguments must follow each signature.
     */
    abstract fun acceptOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?)
    abstract fun declineOpenDeviceInvitation(userID: String, device: DeviceType, completion: CompletionHandler?)

    // Kick a user from the room
    abstract fun kickUser(userID: String, completion: CompletionHandler?)

    abstract fun updateParticipantMetaData(userID: String, metaData: HashMap<String, String>, completion: CompletionHandler?)

    abstract fun updateParticipantNameCard(userID: String, nameCard: String, completion: CompletionHandler?)

    companion object {
        // @JvmStatic lets Java callers write RoomParticipantStore.create(roomID) without going
        // through Companion; @Throws declares the Exception for them.
        @JvmStatic
        @Throws(Exception::class)
        fun create(roomID: String): RoomParticipantStore {
            // All rooms share one factory, so caches built by different create calls live in the
            // same map.
            val factory = StoreFactory.shared
            // Global stores are shared singletons, independent of the room
            when (RoomParticipantStore::class.java.name) {
                AudioEffectStore::class.java.name -> return AudioEffectStoreImpl.shared as RoomParticipantStore
                BaseBeautyStore::class.java.name -> return BaseBeautyStoreImpl.shared as RoomParticipantStore
                DeviceStore::class.java.name -> return DeviceStoreImpl.shared as RoomParticipantStore
                RoomStore::class.java.name -> return RoomStoreImpl.shared as RoomParticipantStore
                LiveListStore::class.java.name -> return LiveListStoreImpl.shared as RoomParticipantStore
            }
            // Room-scoped stores are cached per room ID and store type
            synchronized(factory.storeMap) {
                // The outer map is keyed by room ID, and each inner map is keyed by store class
                // name.
                val storeMap = factory.storeMap
                // The first call for a room creates an empty inner map, so later calls with the
                // same roomID reuse it.
                val roomStores = storeMap.getOrPut(roomID) { HashMap() }
                val name = RoomParticipantStore::class.java.name
                // The safe cast yields null when no entry exists or when the entry is of another
                // type; either case falls through to creation.
                val store = roomStores[name] as? RoomParticipantStore
                if (store == null) {
                    // For this class's name, the lookup resolves to
                    // RoomParticipantStoreImpl(roomID); any name not listed throws.
                    val created: Any = when (name) {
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
                    // Storing the store before returning makes a second create("r1") get the same
                    // object, while create("r2") builds a separate one.
                    roomStores[name] = created
                    return created as RoomParticipantStore
                }
                // This returns the cached instance, and because it happens inside the lock,
                // concurrent calls for one room never create two.
                return store
            }
        }
    }
}
