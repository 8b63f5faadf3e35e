/*
 * Declares the live-room chat message API and its factory. Callers observe message state through
 * barrageState and custom message events through customMessageEvent, and they act through the
 * send, local-tip and disable methods. The companion create function returns one cached instance
 * per live room ID from a map shared through StoreFactory.shared, so repeated calls for the same
 * room give the same object. All operations are abstract here, and their behaviour comes from the
 * implementation that create builds.
 */
package io.trtc.tuikit.atomicxcore.api.barrage

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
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
import kotlinx.coroutines.flow.SharedFlow
import kotlin.jvm.JvmStatic
import kotlin.jvm.Throws

abstract class BarrageStore {

    abstract val barrageState: BarrageState

    /**
     * A SharedFlow is a hot stream with no current-value property, so a caller must be collecting
     * to see an event when it is emitted.
     */
    abstract val customMessageEvent: SharedFlow<CustomMessageEvent>

    companion object {
        // Gets or lazily builds the store for liveID. Stores are cached by live ID and then by the
        // class's fully qualified name. For example, calling create("a") twice returns the same
        // instance, while create("b") builds a separate one. @Throws lets Java callers catch the
        // Exception raised for an unsupported type.
        @JvmStatic
        @Throws(Exception::class)
        fun create(liveID: String): BarrageStore {
            val factory = StoreFactory.shared
            // Global stores are process-wide singletons, not kept per live room
            if (BarrageStore::class.java.name == AudioEffectStore::class.java.name) {
                return AudioEffectStoreImpl.shared as BarrageStore
            }
            if (BarrageStore::class.java.name == BaseBeautyStore::class.java.name) {
                return BaseBeautyStoreImpl.shared as BarrageStore
            }
            if (BarrageStore::class.java.name == DeviceStore::class.java.name) {
                return DeviceStoreImpl.shared as BarrageStore
            }
            if (BarrageStore::class.java.name == RoomStore::class.java.name) {
                return RoomStoreImpl.shared as BarrageStore
            }
            if (BarrageStore::class.java.name == LiveListStore::class.java.name) {
                return LiveListStoreImpl.shared as BarrageStore
            }
            // Locking the shared map makes the lookup, creation and insert one step per call, so
            // two threads asking for the same room cannot build two instances.
            synchronized(factory.storeMap) {
                val storeMap = factory.storeMap
                var liveStores = storeMap[liveID]
                // The first request for a live ID creates its inner map, and later store types for
                // that room reuse it.
                if (liveStores == null) {
                    liveStores = HashMap<String, Any>()
                    storeMap[liveID] = liveStores
                }
                val name = BarrageStore::class.java.name
                // The safe cast turns an entry of the wrong type into null, so a new instance is
                // built and overwrites that slot.
                val existing = liveStores[name] as? BarrageStore
                if (existing == null) {
                    // Each branch passes liveID to the implementation's constructor, which ties
                    // the new instance to that room.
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
                    // The instance is cached before it is returned, so the next call for this
                    // liveID takes the existing branch.
                    liveStores[name] = created
                    return created as BarrageStore
                }
                return existing
            }
        }
    }

    /**
     * The text, extension map and completion handler are all nullable at this level. What happens
     * on null is left to the implementation.
     */
    abstract fun sendTextMessage(
        text: String?,
        extensionInfo: Map<String, String>?,
        completion: CompletionHandler?
    )

    abstract fun sendCustomMessage(
        businessID: String?,
        data: String?,
        completion: CompletionHandler?
    )

    /**
     * Unlike the send methods, this takes no completion handler.
     */
    abstract fun appendLocalTip(message: Barrage)

    /**
     * A single Boolean sets the disabled state in either direction, and the result is reported
     * through the optional completion.
     */
    abstract fun setMessageDisable(disable: Boolean, completion: CompletionHandler?)
}
