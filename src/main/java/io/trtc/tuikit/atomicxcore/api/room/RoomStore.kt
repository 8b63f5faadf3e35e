package io.trtc.tuikit.atomicxcore.api.room

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ExperimentalAPICallback
import io.trtc.tuikit.atomicxcore.api.ListResultCompletionHandler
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
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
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

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Room Store
 *
 * Store for room management.
 * Handles room creation, join/leave operations, scheduling, and invitation management.
 *
 */
abstract class RoomStore {
    /**
     * shared() resolves the instance by class name. The types listed first have a fixed singleton
     * of their own. Any other type gets an instance cached in StoreFactory.shared.storeMap,
     * created on its first request.
     */
    companion object {
        /**
         * Returns the shared RoomStore instance.
         */
        @JvmStatic
        fun shared(): RoomStore {
            val factory = StoreFactory.shared
            // Some store types keep their own singleton instance
            when (RoomStore::class.java.name) {
                AudioEffectStore::class.java.name -> return AudioEffectStoreImpl.shared as RoomStore
                BaseBeautyStore::class.java.name -> return BaseBeautyStoreImpl.shared as RoomStore
                DeviceStore::class.java.name -> return DeviceStoreImpl.shared as RoomStore
                // The when subject is RoomStore's own class name, so this branch matches and
                // shared() returns RoomStoreImpl.shared on every call.
                RoomStore::class.java.name -> return RoomStoreImpl.shared
                LiveListStore::class.java.name -> return LiveListStoreImpl.shared as RoomStore
            }
            // Other stores are created on demand and cached under the "" key by type name
            synchronized(factory.storeMap) {
                // Holding the lock on storeMap makes lookup and insertion one step, so concurrent
                // callers receive the same instance instead of each creating one. getOrPut adds
                // the inner map under the empty-string key on first use.
                val map = factory.storeMap.getOrPut("") { HashMap() }
                val name = RoomStore::class.java.name
                // A missing entry gives null, and so does an entry of another type. In both cases
                // a new instance is created and replaces it.
                val store = map[name] as? RoomStore
                if (store == null) {
                    // An unlisted type name throws before anything is stored, so a failed call
                    // leaves only the inner map added above.
                    val created: Any = when (name) {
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
                    // The instance is cached before it is returned so that later calls reuse it.
                    // If the created object is not a RoomStore, the cast below throws
                    // ClassCastException after it has already been stored.
                    map[name] = created
                    return created as RoomStore
                }
                // A cached instance is shared by every caller for as long as its map entry stays
                // in place.
                return store
            }
        }
    }

    abstract val state: RoomState

    abstract fun addRoomListener(listener: RoomListener)
    abstract fun removeRoomListener(listener: RoomListener)

    /**
     * Get room information
     * @param roomID Room ID
     * @param completion Completion handler with onSuccess(roomInfo) or onFailure(error)
     */
    abstract fun getRoomInfo(
        roomID: String,
        completion: GetRoomInfoCompletionHandler?
    )

    /**
     * Create and join room
     * @param roomID Room ID
     * @param roomType Room type
     * @param options Room creation options
     * @param completion Completion handler, onSuccess indicates successful room creation and join
     */
    abstract fun createAndJoinRoom(
        roomID: String,
        roomType: RoomType,
        options: CreateRoomOptions,
        completion: CompletionHandler?
    )

    /**
     * Join room
     * @param roomID Room ID
     * @param roomType Room type
     * @param password Room password
     * @param completion Completion handler, onSuccess indicates successful join
     */
    abstract fun joinRoom(
        roomID: String,
        roomType: RoomType,
        password: String? = "",
        completion: CompletionHandler?
    )

    /**
     * Leave room
     * @param completion Completion handler
     */
    abstract fun leaveRoom(completion: CompletionHandler?)

    /**
     * End room
     * @param completion Completion handler, onSuccess indicates successful room end
     */
    abstract fun endRoom(completion: CompletionHandler?)

    /**
     * Start recording
     * @param options Recording options, default configuration is used if not specified
     * @param completion Completion handler, onSuccess indicates successful recording start
     */
    abstract fun startRecording(
        options: StartRecordingOptions = StartRecordingOptions(),
        completion: CompletionHandler?
    )

    /**
     * Stop recording
     * @param completion Completion handler, onSuccess indicates successful recording stop
     */
    abstract fun stopRecording(completion: CompletionHandler?)

    /**
     * Update room information
     * @param roomID Room ID
     * @param options Room information to update, only fill required fields
     * @param modifyFlagList List of modification flags, each element marks which fields need to be updated
     * @param completion Completion handler
     */
    abstract fun updateRoomInfo(
        roomID: String,
        options: UpdateRoomOptions,
        modifyFlagList: List<UpdateRoomOptions.ModifyFlag>,
        completion: CompletionHandler?
    )

    /**
     * Get list of scheduled upcoming rooms
     * @param cursor Pass empty string "" for first page
     * @param completion Completion handler, onSuccess returns the room info list and next cursor
     */
    abstract fun getScheduledRoomList(
        cursor: String?,
        completion: ListResultCompletionHandler<RoomInfo>?
    )

    /**
     * Schedule room
     * @param roomID Room ID
     * @param options Room scheduling options
     * @param completion Completion handler, onSuccess indicates successful room scheduling
     */
    abstract fun scheduleRoom(
        roomID: String,
        options: ScheduleRoomOptions,
        completion: CompletionHandler?
    )

    /**
     * Update scheduled upcoming room information
     * @param roomID Room ID
     * @param options Scheduled upcoming room options to update
     * @param modifyFlagList List of fields to modify
     * @param completion Completion handler, onSuccess indicates successful update
     */
    abstract fun updateScheduledRoom(
        roomID: String,
        options: ScheduleRoomOptions,
        modifyFlagList: List<ScheduleRoomOptions.ModifyFlag>,
        completion: CompletionHandler?
    )

    /**
     * Cancel scheduled upcoming room
     * @param roomID Room ID
     * @param completion Completion handler, onSuccess indicates successful cancellation
     */
    abstract fun cancelScheduledRoom(
        roomID: String,
        completion: CompletionHandler?
    )

    /**
     * Add scheduled upcoming room attendees
     * @param roomID Room ID
     * @param userIDList User ID list
     * @param completion Completion handler, onSuccess indicates successful addition
     */
    abstract fun addScheduledAttendees(
        roomID: String,
        userIDList: List<String>,
        completion: CompletionHandler?
    )

    /**
     * Remove scheduled upcoming room attendees
     * @param roomID Room ID
     * @param userIDList User ID list
     * @param completion Completion handler, onSuccess indicates successful removal
     */
    abstract fun removeScheduledAttendees(
        roomID: String,
        userIDList: List<String>,
        completion: CompletionHandler?
    )

    /**
     * Get scheduled upcoming room attendees list
     * @param roomID Room ID
     * @param cursor Cursor for pagination (empty string for first request)
     * @param completion Completion handler, onSuccess returns the user list and next cursor
     */
    abstract fun getScheduledAttendees(
        roomID: String,
        cursor: String?,
        completion: ListResultCompletionHandler<RoomUser>?
    )

    /**
     * Get pending calls list
     * @param roomID Room ID
     * @param cursor Cursor for pagination (empty string for first request)
     * @param completion Completion handler, onSuccess returns the call list and next cursor
     */
    abstract fun getPendingCalls(
        roomID: String,
        cursor: String?,
        completion: ListResultCompletionHandler<RoomCall>?
    )

    /**
     * Invite list of users to pending call
     * @param roomID Room ID
     * @param userIDList List of user IDs to invite
     * @param timeout Timeout duration for each user's call in seconds
     * @param extensionInfo Extended information
     * @param completion Completion handler
     */
    abstract fun callUserToRoom(
        roomID: String,
        userIDList: List<String>,
        timeout: Int = 0,
        extensionInfo: String? = null,
        completion: CallUserToRoomCompletionHandler?
    )

    /**
     * Cancel pending call
     * @param roomID Room ID
     * @param userIDList List of user IDs to cancel call
     * @param completion Completion handler
     */
    abstract fun cancelCall(
        roomID: String,
        userIDList: List<String>,
        completion: CompletionHandler?
    )

    /**
     * Accept room call
     * @param roomID Room ID
     * @param completion Completion handler
     */
    abstract fun acceptCall(
        roomID: String,
        completion: CompletionHandler?
    )

    /**
     * Reject room call
     * @param roomID Room ID
     * @param reason Rejection reason
     * @param completion Completion handler
     */
    abstract fun rejectCall(
        roomID: String,
        reason: CallRejectionReason,
        completion: CompletionHandler?
    )

    /**
     * Reset all states in RoomStore to initial values
     */
    abstract fun reset()

    // ========================================================================
    // Experimental API
    // ========================================================================

    abstract fun callExperimentalAPI(jsonStr: String, completion: ExperimentalAPICallback?)

    /**
     * Returns a token for this subscription; the callback keeps firing until that same token is
     * passed to unsubscribeExperimentalEvent.
     */
    abstract fun subscribeExperimentalEvent(event: String, callback: (String, String) -> Unit): SubscriptionToken

    abstract fun unsubscribeExperimentalEvent(token: SubscriptionToken)
}
