/*
 * Declares the public contract for a room's AI transcription and interpretation features, plus a
 * factory that hands out one implementation per room. Callers get an instance from create(roomID),
 * drive it with the start, update and stop calls for transcription or interpretation, and read
 * progress from transcriberState. Each call can report through an optional CompletionHandler. The
 * factory keeps its instances in a map shared by many store types, keyed by room ID and then by
 * class name, and locks that map so later calls for the same room reuse the same object. The older
 * realtime-transcriber and listener methods stay alongside the newer calls but are marked
 * deprecated.
 */
package io.trtc.tuikit.atomicxcore.api.ai

import io.trtc.tuikit.atomicxcore.api.CompletionHandler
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
import io.trtc.tuikit.atomicxcore.impl.common.StoreFactory

/**
 * The abstract methods declare their default arguments here, so callers of any implementation can
 * pass only a source language and rely on a default config and a null completion.
 */
abstract class AITranscriberStore {

    /**
     * According to the deprecation messages on the listener methods, this state is the intended
     * way to observe changes instead of registering listeners.
     */
    abstract val transcriberState: TranscriberState

    @Deprecated(message = "Use transcriberState to observe state changes instead")
    abstract fun addAITranscriberListener(listener: AITranscriberStoreListener)

    @Deprecated(message = "Use transcriberState to observe state changes instead")
    abstract fun removeAITranscriberListener(listener: AITranscriberStoreListener)

    /**
     * The deprecated realtime-transcriber calls take one TranscriberConfig, while their
     * replacements take the source language separately from a TranscriptionConfig that has a
     * default.
     */
    @Deprecated(message = "Use startTranscription instead")
    abstract fun startRealtimeTranscriber(config: TranscriberConfig, completion: CompletionHandler?)

    @Deprecated(message = "Use updateTranscription instead")
    abstract fun updateRealtimeTranscriber(config: TranscriberConfig, completion: CompletionHandler?)

    @Deprecated(message = "Use stopTranscription instead")
    abstract fun stopRealtimeTranscriber(completion: CompletionHandler?)

    /** Start the built-in transcription feature. */
    abstract fun startTranscription(
        myLanguage: SourceLanguage,
        config: TranscriptionConfig = TranscriptionConfig(),
        completion: CompletionHandler? = null
    )

    /** Update transcription settings. */
    abstract fun updateTranscription(
        myLanguage: SourceLanguage,
        config: TranscriptionConfig = TranscriptionConfig(),
        completion: CompletionHandler? = null
    )

    /** Stop transcription. */
    abstract fun stopTranscription(completion: CompletionHandler? = null)

    /** Start real-time interpretation. */
    abstract fun startInterpretation(
        myLanguage: SourceLanguage,
        config: InterpretationConfig = InterpretationConfig(),
        completion: CompletionHandler? = null
    )

    /** Update real-time interpretation configuration. */
    abstract fun updateInterpretation(
        myLanguage: SourceLanguage,
        config: InterpretationConfig = InterpretationConfig(),
        completion: CompletionHandler? = null
    )

    /** Stop real-time interpretation. */
    abstract fun stopInterpretation(completion: CompletionHandler? = null)

    /** Adjust the AI voice playback volume. */
    abstract fun setInterpretationVolume(volume: Int, completion: CompletionHandler? = null)

    companion object {
        // @JvmStatic together with @JvmName lets Java code call AITranscriberStore.create(roomID)
        // directly, without going through Companion.
        @JvmStatic
        @JvmName("create")
        fun create(roomID: String): AITranscriberStore {
            // This factory's storeMap holds instances for every room-scoped store type, not only
            // this one, so all of them share one lock.
            val factory = StoreFactory.shared
            // The class is fixed to AITranscriberStore, so the name compared below is always this
            // type's fully qualified name.
            val cls = AITranscriberStore::class.java
            // The first five branches match other store types and return process-wide singletons
            // that ignore roomID. Because cls names this class, none of those branches applies,
            // and control reaches the room-scoped else branch.
            return when (cls.name) {
                // Singleton branches return the shared instance as it is, without reading or
                // writing the per-room cache.
                AudioEffectStore::class.java.name -> {
                    io.trtc.tuikit.atomicxcore.impl.device.AudioEffectStoreImpl.shared as AITranscriberStore
                }
                BaseBeautyStore::class.java.name -> {
                    io.trtc.tuikit.atomicxcore.impl.device.BaseBeautyStoreImpl.shared as AITranscriberStore
                }

                DeviceStore::class.java.name -> {
                    io.trtc.tuikit.atomicxcore.impl.device.DeviceStoreImpl.shared as AITranscriberStore
                }
                RoomStore::class.java.name -> {
                    io.trtc.tuikit.atomicxcore.impl.room.RoomStoreImpl.shared as AITranscriberStore
                }
                LiveListStore::class.java.name -> {
                    io.trtc.tuikit.atomicxcore.impl.live.LiveListStoreImpl.shared as AITranscriberStore
                }

                else -> synchronized(factory.storeMap) {
                    // Per-room cache of store instances keyed by class name
                    val typeMap = factory.storeMap.getOrPut(roomID) { HashMap<String, Any>() }
                    (typeMap[cls.name] as? AITranscriberStore) ?: run {
                        // The store is built only on a cache miss and only while the lock is held,
                        // so two threads asking for the same room cannot both construct one.
                        val store: Any = when (cls.name) {
                            BarrageStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.barrage.BarrageStoreImpl(roomID)
                            }
                            BattleStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.BattleStoreImpl(roomID)
                            }
                            CoGuestStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.CoGuestStoreImpl(roomID)
                            }
                            CoHostStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.CoHostStoreImpl(roomID)
                            }
                            GiftStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.gift.GiftStoreImpl(roomID)
                            }
                            LikeStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.LikeStoreImpl(roomID)
                            }
                            LiveAudienceStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.LiveAudienceStoreImpl(roomID)
                            }
                            LiveSeatStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.LiveSeatStoreImpl(roomID)
                            }
                            LiveSummaryStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.live.LiveSummaryStoreImpl(roomID)
                            }
                            // This is the branch taken here. For example, create("room1") builds
                            // AITranscriberStoreImpl("room1"), a second create("room1") returns
                            // that same cached object, and create("room2") gets its own instance.
                            AITranscriberStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.ai.AITranscriberStoreImpl(roomID)
                            }
                            MusicStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.device.MusicStoreImpl(roomID)
                            }
                            RoomParticipantStore::class.java.name -> {
                                io.trtc.tuikit.atomicxcore.impl.room.RoomParticipantStoreImpl(roomID)
                            }
                            else -> {
                                // The throw happens before anything is cached, so an unsupported
                                // name leaves at most the empty room entry that getOrPut may have
                                // just added.
                                throw Exception("Type ${cls.name} is not supported")
                            }
                        }
                        // Caching under the class name sends later calls for this room and type
                        // down the lookup path above instead of constructing a new store.
                        typeMap[cls.name] = store
                        // The value is typed Any because the when covers many unrelated store
                        // types, so it is cast back to this class before it is returned.
                        store as AITranscriberStore
                    }
                }
            }
        }
    }
}
