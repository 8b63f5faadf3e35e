/*
 * Drives a LiveCoreView: it stacks five layers (mix stream, background widgets, video streams,
 * foreground widgets, battle widgets), listens to engine events and store flows, and turns each
 * seat layout into views for each seat. Control starts in subscribeDataBeforeEnterRoom, whose
 * coroutines watch the current live and the camera. Once the current live equals this view's
 * liveID, subscribeDataAfterEnterRoom registers engine subscriptions and listeners and replays the
 * stores' current state. Seat events then flow through onSeatListChanged into updateSeatLayout,
 * which compares against lastSeatLayout and adds, rebuilds or removes each seat's background,
 * video and foreground views. The view maps, lastSeatLayout, liveLocalViewPointer and the battle
 * waiting flag are shared state that resetSeatLayout clears when the live is left.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import io.trtc.tuikit.atomicxcore.R
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.barrage.BarrageStore
import io.trtc.tuikit.atomicxcore.api.device.AudioEffectStore
import io.trtc.tuikit.atomicxcore.api.device.BaseBeautyStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.MusicStore
import io.trtc.tuikit.atomicxcore.api.gift.GiftStore
import io.trtc.tuikit.atomicxcore.api.live.BattleEndedReason
import io.trtc.tuikit.atomicxcore.api.live.BattleInfo
import io.trtc.tuikit.atomicxcore.api.live.BattleStore
import io.trtc.tuikit.atomicxcore.api.live.CoGuestStore
import io.trtc.tuikit.atomicxcore.api.live.CoHostStore
import io.trtc.tuikit.atomicxcore.api.live.LikeStore
import io.trtc.tuikit.atomicxcore.api.live.LiveAudienceStore
import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.LiveListStore
import io.trtc.tuikit.atomicxcore.api.live.LiveSeatStore
import io.trtc.tuikit.atomicxcore.api.live.LiveSummaryStore
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipantStore
import io.trtc.tuikit.atomicxcore.api.room.RoomStore
import io.trtc.tuikit.atomicxcore.api.view.CoreViewType
import io.trtc.tuikit.atomicxcore.api.view.LiveCoreView
import io.trtc.tuikit.atomicxcore.api.view.ViewLayer
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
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
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.BackgroundSeatView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.BattleWidgetsLayerView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.ForegroundSeatView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.MixStreamLayerView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.TemplateView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

// Video view constants
internal const val defaultViewWidth = 720
/**
 * Together with defaultViewWidth this gives the 720x1280 canvas and the full-canvas region that
 * getDefaultLayout builds.
 */
internal const val defaultViewHeight = 1280

// Event notification constants
private const val stateChanged = "CoreViewModule.stateChanged"
private const val onUserVideoSizeChanged = "CoreViewModule.onUserVideoSizeChanged"
/**
 * Subscribed in subscribeDataAfterEnterRoom; CoreViewModuleDecoder turns its payload into a user
 * ID and a hasVideo flag, and events it cannot decode are dropped.
 */
private const val onUserVideoStateChanged = "CoreViewModule.onUserVideoStateChanged"
private const val onNetworkQualityChanged = "CoreViewModule.onNetworkQualityChanged"
private const val onUserAudioStateChanged = "CoreViewModule.onUserAudioStateChanged"
private const val onError = "CoreViewModule.onError"

// Resolves the store of type T: global singletons first, otherwise a per-live instance cached in StoreFactory.
private inline fun <reified T : Any> obtainStore(liveID: String): T {
    val storeFactory = StoreFactory.shared
    // Matching is by the reified class name, so T must be the public store interface; asking for
    // an Impl class misses every branch here and in the inner when, and throws.
    return when (T::class.java.name) {
        AudioEffectStore::class.java.name -> AudioEffectStoreImpl.shared as T
        BaseBeautyStore::class.java.name -> BaseBeautyStoreImpl.shared as T
        DeviceStore::class.java.name -> DeviceStoreImpl.shared as T
        RoomStore::class.java.name -> RoomStoreImpl.shared as T
        LiveListStore::class.java.name -> LiveListStoreImpl.shared as T
        else -> synchronized(storeFactory.storeMap) {
            val storeMap = storeFactory.storeMap.getOrPut(liveID) { HashMap() }
            val name = T::class.java.name
            // A cached entry that fails the as? cast is treated as missing and replaced by a newly
            // created store.
            storeMap[name] as? T ?: run {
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
                // Cached before returning so later calls for this liveID reuse the same instance.
                storeMap[name] = store
                store as T
            }
        }
    }
}

/**
 * An explicit PUSH_VIEW argument wins over XML. Otherwise the styleable viewType attribute selects
 * PUSH_VIEW only when its value is 1, and PLAY_VIEW for any other value, with PLAY_VIEW's ordinal
 * as the default. With null attrs and a non-push argument, viewType keeps its current value.
 */
fun LiveCoreView.initAttributes(attrs: AttributeSet?, viewType: CoreViewType) {
    logger.info("initAttributes OID:$oid,liveID:$liveID,viewType:$viewType")
    if (viewType == CoreViewType.PUSH_VIEW) {
        this.viewType = viewType
        return
    }
    if (attrs != null) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LiveCoreView, 0, 0)
        try {
            this.viewType =
                if (typedArray.getInt(R.styleable.LiveCoreView_viewType, CoreViewType.PLAY_VIEW.ordinal) != 1) {
                    CoreViewType.PLAY_VIEW
                } else {
                    CoreViewType.PUSH_VIEW
                }
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading the attribute
            // throws.
            typedArray.recycle()
        }
    }
}

/**
 * Only stores the size that setConstraintSet compares canvas aspect ratios against; it does not
 * request a relayout.
 */
fun LiveCoreView.setViewSize(width: Int, height: Int) {
    viewWidth = width
    viewHeight = height
}

/**
 * True when any co-host connection exists, or when any seat holds a user whose liveID is non-empty
 * and differs from this view's. Example: with this liveID "a", seats with user liveIDs "a" and "b"
 * give true; "a" and "" give false. This decides whether seat widgets ask the adapter for co-host
 * or co-guest views.
 */
fun LiveCoreView.isCoHostRoom(): Boolean {
    val isAnotherRoomConnected = obtainStore<CoHostStore>(liveID).coHostState
        .connected.value.isNotEmpty()
    if (isAnotherRoomConnected) return true
    val seatList = LiveSeatStore.create(liveID).liveSeatState.seatList.value
    return seatList.any { seatInfo ->
        seatInfo.userInfo.liveID.isNotEmpty() && seatInfo.userInfo.liveID != liveID
    }
}

/**
 * Builds a one-seat layout covering a 720x1280 canvas for the logged-in user, with microphone and
 * camera OFF. With no logged-in user, the ID and names are empty and the liveID becomes
 * "live_null" through string templating.
 */
private fun LiveCoreView.getDefaultLayout(): SeatLayout {
    val loginUserInfo = LoginStore.shared.loginState.loginUserInfo.value
    val canvas = LiveCanvas(defaultViewWidth, defaultViewHeight, 0)
    val seatList = mutableListOf<SeatInfo>()

    val userInfo = SeatUserInfo(
        userID = loginUserInfo?.userID ?: "",
        userName = loginUserInfo?.nickname ?: "",
        avatarURL = loginUserInfo?.avatarURL ?: "",
        liveID = "live_${loginUserInfo?.userID}",
        microphoneStatus = DeviceStatus.OFF,
        cameraStatus = DeviceStatus.OFF
    )
    val region = RegionInfo(0, 0, defaultViewWidth, defaultViewHeight, 0)
    val seatInfo = SeatInfo(0, false, userInfo = userInfo, region = region)
    seatList.add(seatInfo)

    return SeatLayout(canvas = canvas, seatList = seatList)
}

/**
 * Adds the five layers in this order; later children draw over earlier ones by default, so the
 * battle layer sits on top and the mix stream layer at the bottom.
 */
fun LiveCoreView.initView() {
    logger.info("LiveCoreView new OID:$oid,liveID:$liveID")
    initMixStreamLayerView()
    initMultiStreamLayer()
    initBackgroundWidgetsLayer()
    initForegroundWidgetsLayer()
    initFillScreenWidgetsLayer()
}

/**
 * Each layer gets a generated ID because setConstraintSet addresses children by ID through
 * ConstraintSet.
 */
private fun LiveCoreView.initMixStreamLayerView() {
    layoutMixStreamLayer = MixStreamLayerView(context, liveID)
    layoutMixStreamLayer.id = View.generateViewId()
    addView(layoutMixStreamLayer, getLayoutParamsBySeatLayout())
}

private fun LiveCoreView.initMultiStreamLayer() {
    layoutMultiStreamLayer = TemplateView(context, liveID)
    layoutMultiStreamLayer.id = View.generateViewId()
    addView(layoutMultiStreamLayer, getLayoutParamsBySeatLayout())
}

private fun LiveCoreView.initBackgroundWidgetsLayer() {
    layoutBackgroundWidgetsLayer = TemplateView(context, liveID)
    layoutBackgroundWidgetsLayer.id = View.generateViewId()
    addView(layoutBackgroundWidgetsLayer, getLayoutParamsBySeatLayout())
}

private fun LiveCoreView.initForegroundWidgetsLayer() {
    layoutForegroundWidgetsLayer = TemplateView(context, liveID)
    layoutForegroundWidgetsLayer.id = View.generateViewId()
    addView(layoutForegroundWidgetsLayer, getLayoutParamsBySeatLayout())
}

private fun LiveCoreView.initFillScreenWidgetsLayer() {
    layoutBattleWidgetsLayer = BattleWidgetsLayerView(context, liveID)
    layoutBattleWidgetsLayer.id = View.generateViewId()
    addView(layoutBattleWidgetsLayer, getLayoutParamsBySeatLayout())
}

/**
 * Brings the on-screen views in line with a new seat layout: it re-constrains the layers when
 * full-screen mode flips, passes the template to the three TemplateView layers, removes vanished
 * seats, adds new ones and rebuilds changed ones, then records the layout as lastSeatLayout. Seats
 * are matched by index plus user liveID, so a different user from the same live in the same slot
 * counts as the same seat and is rebuilt rather than added. It finishes by replaying a battle
 * start that arrived before any seats existed.
 */
private fun LiveCoreView.updateSeatLayout(seatLayout: SeatLayout) {
    val newIsFullScreenLayout = isFullScreenLayoutBySeatLayout(seatLayout)
    logger.info(
        "updateSeatLayout OID:$oid, seatCount=${seatLayout.seatList.size}, " +
        "canvas=${seatLayout.canvas.w}x${seatLayout.canvas.h}, " +
        "fullScreen=$newIsFullScreenLayout (prev=${isFullScreenLayout})"
    )
    // Constraints are rewritten only when the full-screen flag changes; the flag starts true from
    // getLayoutParamsBySeatLayout, so a first full-screen layout keeps the initial match-parent
    // constraints.
    if (isFullScreenLayout != newIsFullScreenLayout) {
        setConstraintSet(layoutMixStreamLayer, seatLayout)
        setConstraintSet(layoutBackgroundWidgetsLayer, seatLayout)
        setConstraintSet(layoutMultiStreamLayer, seatLayout)
        setConstraintSet(layoutForegroundWidgetsLayer, seatLayout)
        setConstraintSet(layoutBattleWidgetsLayer, seatLayout)
        requestLayout()
        isFullScreenLayout = newIsFullScreenLayout
    }

    // Only the three TemplateView layers take the template; the mix stream and battle layers are
    // not updated here.
    layoutBackgroundWidgetsLayer.template = seatLayout
    layoutMultiStreamLayer.template = seatLayout
    layoutForegroundWidgetsLayer.template = seatLayout

    // First pass: every seat of the previous layout with no match (same index and user liveID) in
    // the new layout loses its background, video and foreground views.
    if (lastSeatLayout != null) {
        for (lastSeatInfo in lastSeatLayout!!.seatList) {
            val currentSeatInfo = findMatchingSeat(seatLayout.seatList, seatInfo = lastSeatInfo)
            if (currentSeatInfo == null) {
                removeSeatRegionView(lastSeatInfo)
            }
        }
    }
    // Second pass: with no previous layout every seat is added; otherwise an unmatched seat is
    // added, a matched seat that differs by equality is rebuilt, and an equal seat is left
    // untouched.
    for (seatInfo in seatLayout.seatList) {
        if (lastSeatLayout == null || lastSeatLayout!!.seatList == null) {
            addSeatRegionView(seatInfo, seatLayout)
        } else {
            val oldSeat = findMatchingSeat(lastSeatLayout!!.seatList, seatInfo = seatInfo)
            val isSame = oldSeat == seatInfo
            logger.info("oid:$oid, updateSeatLayout,isSame:$isSame,oldRegion:$oldSeat,newRegion:$seatInfo")
            if (oldSeat == null) {
                addSeatRegionView(seatInfo, seatLayout)
            } else if (!compareSeatRegionIsSame(seatInfo, oldSeat)) {
                updateSeatRegionView(oldSeatInfo = oldSeat, newSeatInfo = seatInfo, seatLayout)
            }
        }
    }
    lastSeatLayout = seatLayout
    // If onBattleStartedInternal ran while the seat list was empty, it set
    // isBattleStartedWaitingSEI. Once a layout arrives and at least two battle users are known,
    // the battle views are built now, with the first user as inviter and the rest as invitees.
    // Example: users [A, B, C] give inviter A and invitees [B, C].
    val battleStore = obtainStore<BattleStore>(liveID)
    if (battleStore.battleState.battleUsers.value.size > 1 && isBattleStartedWaitingSEI) {
        isBattleStartedWaitingSEI = false
        onBattleStartedInternal(
            battleStore.battleState.currentBattleInfo.value,
            battleStore.battleState.battleUsers.value[0],
            battleStore.battleState.battleUsers.value.subList(1, battleStore.battleState.battleUsers.value.size)
        )
    }
}

/**
 * Rebuilds a matched seat whose data changed, in the same background, video, foreground order as
 * addSeatRegionView; the widget views are recreated while the video view object is reused.
 */
private fun LiveCoreView.updateSeatRegionView(
    oldSeatInfo: SeatInfo, newSeatInfo: SeatInfo, seatLayout: SeatLayout
) {
    logger.info("oid:$oid, updateSeatRegionView:oldRegion$oldSeatInfo,newRegion:$newSeatInfo")
    updateBackgroundWidgetsView(oldSeatInfo, newSeatInfo, seatLayout)
    updateVideoView(oldSeatInfo, newSeatInfo)
    updateForegroundWidgetsView(oldSeatInfo, newSeatInfo, seatLayout)
}

private fun LiveCoreView.addSeatRegionView(seatInfo: SeatInfo, seatLayout: SeatLayout) {
    logger.info("oid:$oid, addSeatRegionView:region$seatInfo")
    // 1.background
    addBackgroundWidgetsView(seatInfo, seatLayout)
    // 2.add video view
    addVideoView(seatInfo)
    // 3.foreground
    addForegroundWidgetsView(seatInfo, seatLayout)
}

/**
 * Gets the seat's cached or new video view, binds it to the engine and adds it to the stream layer
 * tagged with the seat. For the local user the view's native pointer string is stored; the
 * getLocalView query handler returns it and proactiveOpenLocalCamera opens the camera on it. A
 * non-empty remote user ID is bound through updateRemoteView. An empty user ID only gets a
 * placeholder view keyed by seat.
 */
private fun LiveCoreView.addVideoView(seatInfo: SeatInfo) {
    logger.info("oid:$oid, addVideoView:region$seatInfo")
    val view = createTUIVideoViewByUserId(seatInfo.userInfo.userID, seatInfo)
    val loginUserInfo = LoginStore.shared.loginState.loginUserInfo.value
    // Without a logged-in user nothing is bound and the view is not added to the layer, although
    // createTUIVideoViewByUserId has already cached it.
    if (loginUserInfo == null) {
        logger.error("addVideoView OID:$oid, loginUserInfo is null, cannot bind video for user=${seatInfo.userInfo.userID}")
        return
    }
    val isLocal = loginUserInfo.userID == seatInfo.userInfo.userID
    if (isLocal) {
        val newViewPointer = EngineBridge.nativeViewToPointer(view).toString()
        logger.info("addVideoView OID:$oid, [LOCAL] user=${seatInfo.userInfo.userID} viewPtr:$liveLocalViewPointer -> $newViewPointer")
        liveLocalViewPointer = newViewPointer
        proactiveOpenLocalCamera(liveLocalViewPointer)
    } else if (!TextUtils.isEmpty(seatInfo.userInfo.userID)) {
        logger.info("addVideoView OID:$oid, [REMOTE] user=${seatInfo.userInfo.userID}")
        with(CoreViewModuleAPI) { updateRemoteView(seatInfo.userInfo.userID, view) }
    }
    // A reused view that is already in this layer keeps its old tag and is not added again; adding
    // a child that already has a parent throws.
    if (view.parent === layoutMultiStreamLayer) {
        return
    }
    view.tag = seatInfo
    layoutMultiStreamLayer.addView(view)
}

/**
 * Creates a background container once per seat key. When a videoViewAdapter is set, it asks for a
 * co-guest view in an ordinary room or a co-host view in a co-host room, and adds it only if the
 * adapter returns one. Elevation is elevationBaseline plus the seat's zorder, so seats with a
 * higher zorder draw above others in this layer.
 */
private fun LiveCoreView.addBackgroundWidgetsView(seatInfo: SeatInfo, seatLayout: SeatLayout) {
    logger.info("oid:$oid, addBackgroundWidgetsView:region$seatInfo")
    if (backgroundViewMap[getKey(seatInfo)] == null) {
        val backgroundWidgetsView = BackgroundSeatView(context, liveID, seatInfo)
        if (videoViewAdapter != null) {
            if (!isCoHostRoom()) {
                logger.info("oid:$oid, createCoGuestView BACKGROUND userInfo:$seatInfo")
                val coguestView = videoViewAdapter?.createCoGuestView(seatInfo, ViewLayer.BACKGROUND)
                if (coguestView != null) {
                    backgroundWidgetsView.addCoGuestView(coguestView, seatInfo)
                }
            } else {
                logger.info("oid:$oid, createCoHostView BACKGROUND userInfo:$seatInfo")
                val cohostView = videoViewAdapter?.createCoHostView(seatInfo, ViewLayer.BACKGROUND)
                if (cohostView != null) {
                    backgroundWidgetsView.addCoHostView(cohostView, seatInfo)
                }
            }
        }
        backgroundViewMap[getKey(seatInfo)] = backgroundWidgetsView
        backgroundWidgetsView.tag = seatInfo
        backgroundWidgetsView.elevation = elevationBaseline.toFloat() + seatInfo.region.zorder.toFloat()
        layoutBackgroundWidgetsLayer.addView(backgroundWidgetsView)
    } else {
        logger.warn("addBackgroundWidgetsView OID:$oid, backgroundView already exists for user=${seatInfo.userInfo.userID}, skip")
    }
}

/**
 * Same flow as addBackgroundWidgetsView, for the foreground layer; these ForegroundSeatView
 * instances are also where onBattleStartedInternal attaches battle views, found through
 * foregroundViewMap.
 */
private fun LiveCoreView.addForegroundWidgetsView(seatInfo: SeatInfo, seatLayout: SeatLayout) {
    logger.info("oid:$oid, addForegroundWidgetsView:region$seatInfo")
    if (foregroundViewMap[getKey(seatInfo)] == null) {
        val foregroundWidgetsView = ForegroundSeatView(context)
        if (videoViewAdapter != null) {
            if (!isCoHostRoom()) {
                logger.info("oid:$oid, createCoGuestView FOREGROUND:userInfo$seatInfo")
                val coguestView = videoViewAdapter?.createCoGuestView(seatInfo, ViewLayer.FOREGROUND)
                if (coguestView != null) {
                    foregroundWidgetsView.addCoGuestView(coguestView, seatInfo)
                }
            } else {
                logger.info("oid:$oid, createCoHostView FOREGROUND:userInfo$seatInfo")
                val cohostView = videoViewAdapter?.createCoHostView(seatInfo, ViewLayer.FOREGROUND)
                if (cohostView != null) {
                    foregroundWidgetsView.addCoHostView(cohostView, seatInfo)
                }
            }
        }
        foregroundViewMap[getKey(seatInfo)] = foregroundWidgetsView
        foregroundWidgetsView.tag = seatInfo
        foregroundWidgetsView.elevation = elevationBaseline.toFloat() + seatInfo.region.zorder.toFloat()
        layoutForegroundWidgetsLayer.addView(foregroundWidgetsView)
    } else {
        logger.warn("addForegroundWidgetsView OID:$oid, foregroundView already exists for user=${seatInfo.userInfo.userID}, skip")
    }
}

/**
 * Returns the first seat with the same index and the same user liveID. User ID and region are not
 * compared, so callers check full equality to decide whether the matched seat changed.
 */
private fun findMatchingSeat(seatList: List<SeatInfo>, seatInfo: SeatInfo): SeatInfo? {
    for (candidate in seatList) {
        if (candidate.index == seatInfo.index && candidate.userInfo.liveID == seatInfo.userInfo.liveID) {
            return candidate
        }
    }
    return null
}

/**
 * Picks the view to keep: first the placeholder under the old seat key, then the old user's stream
 * view, and only then a new view for the new user. A seat whose user changes therefore reuses the
 * old view object and rebinds it to the new user.
 */
private fun LiveCoreView.updateVideoView(oldSeatInfo: SeatInfo, newSeatInfo: SeatInfo) {
    var view = videoPlaceHolderMap[getKey(oldSeatInfo)]
    if (view == null) {
        view = tuiVideoViewMap[oldSeatInfo.userInfo.userID]
    }
    if (view == null) {
        view = createTUIVideoViewByUserId(newSeatInfo.userInfo.userID, null)
    }

    val loginUserInfo = LoginStore.shared.loginState.loginUserInfo.value
    // With no logged-in user the view is neither rebound nor recorded under the new user ID.
    if (loginUserInfo == null) {
        logger.warn("updateVideoView OID:$oid, loginUserInfo is null, cannot rebind video for user=${newSeatInfo.userInfo.userID}")
        return
    }
    val isLocal = loginUserInfo.userID == newSeatInfo.userInfo.userID
    if (isLocal) {
        val newViewPointer = EngineBridge.nativeViewToPointer(view).toString()
        logger.info("updateVideoView OID:$oid, [LOCAL] user=${newSeatInfo.userInfo.userID}, regionChanged=${oldSeatInfo.region != newSeatInfo.region}, viewPtr:$liveLocalViewPointer -> $newViewPointer")
        liveLocalViewPointer = newViewPointer
        proactiveOpenLocalCamera(liveLocalViewPointer)
    } else {
        logger.info("updateVideoView OID:$oid, [REMOTE] user=${newSeatInfo.userInfo.userID}, regionChanged=${oldSeatInfo.region != newSeatInfo.region}")
        with(CoreViewModuleAPI) { updateRemoteView(newSeatInfo.userInfo.userID, view) }
    }
    // Recorded under the new user ID so that onUserVideoStateChanged and removeVideoView find this
    // view by user.
    tuiVideoViewMap[newSeatInfo.userInfo.userID] = view
    // Only a region change re-tags the view and re-adds it as the last child of the stream layer;
    // a change of user alone keeps the previous tag.
    if (oldSeatInfo.region != newSeatInfo.region) {
        view.tag = newSeatInfo
        if (layoutMultiStreamLayer.indexOfChild(view) != -1) {
            layoutMultiStreamLayer.removeView(view)
        }
        layoutMultiStreamLayer.addView(view)
    }
}

private fun LiveCoreView.updateBackgroundWidgetsView(
    oldSeat: SeatInfo, newSeat: SeatInfo, seatLayout: SeatLayout
) {
    logger.info("oid:$oid, updateBackgroundWidgetsView:region$oldSeat,newRegion:$newSeat")
    // Removal must come first: a matched old and new seat share the same key, and
    // addBackgroundWidgetsView skips any key that is still mapped.
    removeBackgroundWidgetsView(oldSeat)
    addBackgroundWidgetsView(newSeat, seatLayout)
}

/**
 * Foreground counterpart of updateBackgroundWidgetsView, with the same remove-then-add order for
 * the same shared key.
 */
private fun LiveCoreView.updateForegroundWidgetsView(
    oldSeat: SeatInfo, newSeat: SeatInfo, seatLayout: SeatLayout
) {
    removeForegroundWidgetsView(oldSeat)
    addForegroundWidgetsView(newSeat, seatLayout)
}

/**
 * Detaches the view only if it is a child of the layer, and always drops the map entry so a later
 * add for this key builds a fresh view.
 */
private fun LiveCoreView.removeBackgroundWidgetsView(seat: SeatInfo) {
    val seatBackgroundView = backgroundViewMap[getKey(seat)]
    if (seatBackgroundView != null && layoutBackgroundWidgetsLayer.indexOfChild(seatBackgroundView) != -1) {
        layoutBackgroundWidgetsLayer.removeView(seatBackgroundView)
    }
    backgroundViewMap.remove(getKey(seat))
}

private fun LiveCoreView.removeForegroundWidgetsView(seat: SeatInfo) {
    val seatForegroundView = foregroundViewMap[getKey(seat)]
    if (seatForegroundView != null && layoutForegroundWidgetsLayer.indexOfChild(seatForegroundView) != -1) {
        layoutForegroundWidgetsLayer.removeView(seatForegroundView)
    }
    foregroundViewMap.remove(getKey(seat))
}

/**
 * A seat with no user owns a placeholder keyed by liveID and index; a seat with a user owns a
 * stream view keyed by user ID, so the lookup depends on whether the user ID is empty.
 */
private fun LiveCoreView.removeVideoView(seat: SeatInfo) {
    if (TextUtils.isEmpty(seat.userInfo.userID)) {
        val videoPlaceHolderView = videoPlaceHolderMap[getKey(seat)]
        if (videoPlaceHolderView != null && layoutMultiStreamLayer.indexOfChild(videoPlaceHolderView) != -1) {
            layoutMultiStreamLayer.removeView(videoPlaceHolderView)
        }
        videoPlaceHolderMap.remove(getKey(seat))
    } else {
        val tuiVideoView = tuiVideoViewMap[seat.userInfo.userID]
        if (tuiVideoView != null && layoutMultiStreamLayer.indexOfChild(tuiVideoView) != -1) {
            layoutMultiStreamLayer.removeView(tuiVideoView)
        }
        tuiVideoViewMap.remove(seat.userInfo.userID)
    }
}

/**
 * Removes the three views of a seat that left the layout, in the same order that addSeatRegionView
 * creates them.
 */
private fun LiveCoreView.removeSeatRegionView(seat: SeatInfo) {
    logger.info("oid:$oid, removeSeatRegionView:region$seat")
    removeBackgroundWidgetsView(seat)
    removeVideoView(seat)
    removeForegroundWidgetsView(seat)
}

/**
 * Empties every layer except the mix stream layer, clears all view maps, and forgets the last
 * layout and the local view pointer. The next seat layout is then handled as a first layout and
 * every seat is added again. Called from unsubscribeDataAfterEnterRoom.
 */
private fun LiveCoreView.resetSeatLayout() {
    lastSeatLayout = null
    layoutMultiStreamLayer.removeAllViews()
    layoutBackgroundWidgetsLayer.removeAllViews()
    layoutForegroundWidgetsLayer.removeAllViews()
    layoutBattleWidgetsLayer.removeAllViews()
    backgroundViewMap.clear()
    videoPlaceHolderMap.clear()
    tuiVideoViewMap.clear()
    foregroundViewMap.clear()
    liveLocalViewPointer = ""
    logger.info("resetSeatLayout OID:$oid")
}

/**
 * Zero width and height with all four edges tied to the parent make the layer fill the parent
 * under ConstraintLayout. It also sets isFullScreenLayout to true, so updateSeatLayout's first
 * comparison starts from full-screen mode.
 */
private fun LiveCoreView.getLayoutParamsBySeatLayout(): ConstraintLayout.LayoutParams {
    val layoutParams = ConstraintLayout.LayoutParams(0, 0)
    layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
    layoutParams.dimensionRatio = ""
    isFullScreenLayout = true
    return layoutParams
}

/**
 * Re-constrains one layer. A full-screen layout stretches it to the parent edges with no ratio.
 * Otherwise it stays pinned to top and start and keeps the canvas aspect ratio: a canvas
 * relatively wider than the view keeps full width and derives height, else full height and derived
 * width. Example: a 720x1280 view (0.5625) and a 720x640 canvas (1.125) clear the bottom edge and
 * set "H,720:640".
 */
private fun LiveCoreView.setConstraintSet(childView: View, seatLayout: SeatLayout) {
    val constraintSet = ConstraintSet()
    constraintSet.clone(this)
    val currentCanvasRatio = viewWidth.toFloat() / viewHeight
    val newCanvasRatio = seatLayout.canvas.w.toFloat() / seatLayout.canvas.h
    if (isFullScreenLayoutBySeatLayout(seatLayout)) {
        constraintSet.connect(childView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.connect(childView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
        constraintSet.setDimensionRatio(childView.id, "")
    } else if (newCanvasRatio >= currentCanvasRatio) {
        constraintSet.clear(childView.id, ConstraintSet.BOTTOM)
        constraintSet.setDimensionRatio(childView.id, "H," + seatLayout.canvas.w + ":" + seatLayout.canvas.h)
    } else {
        constraintSet.clear(childView.id, ConstraintSet.RIGHT)
        constraintSet.setDimensionRatio(childView.id, "W," + seatLayout.canvas.w + ":" + seatLayout.canvas.h)
    }
    constraintSet.applyTo(this)
}

/**
 * A null, empty or one-seat layout counts as full screen. With several seats it is full screen
 * only if some seat's region spans the whole canvas width and height. Example: a 720x1280 canvas
 * with seats 720x1280 and 180x320 is full screen; two 360x640 seats are not.
 */
fun isFullScreenLayoutBySeatLayout(seatLayout: SeatLayout?): Boolean {
    if (seatLayout == null) return true
    if (seatLayout.seatList.size > 1) {
        for (seatInfo in seatLayout.seatList) {
            if (seatInfo.region.w == seatLayout.canvas.w && seatInfo.region.h == seatLayout.canvas.h) {
                return true
            }
        }
        return false
    } else {
        return true
    }
}

/**
 * Key for the widget and placeholder maps: user liveID, underscore, seat index, e.g. "live1_2" for
 * index 2; every null seat yields the same empty key.
 */
private fun getKey(seatInfo: SeatInfo?): String {
    if (seatInfo == null) {
        return ""
    }
    return seatInfo.userInfo.liveID + "_" + seatInfo.index
}

/**
 * Compares the whole seat by equality, not only its region; null on either side counts as
 * different.
 */
private fun compareSeatRegionIsSame(oldSeat: SeatInfo?, newSeat: SeatInfo?): Boolean {
    return if (oldSeat == null || newSeat == null) {
        false
    } else {
        newSeat == oldSeat
    }
}

/**
 * Only assigns the field; the layers built in initView keep the liveID they received when
 * constructed.
 */
fun LiveCoreView.setLiveIdInternal(liveID: String) {
    this.liveID = liveID
}

/**
 * Adding 0.5 before truncation rounds positive results to the nearest pixel; e.g. 10dp at density
 * 2.75 gives 27.5 + 0.5 = 28.
 */
fun dip2px(dpValue: Float, context: Context): Int {
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

/**
 * Builds the battle UI. For each connected co-host it finds the seat by user ID, asks the adapter
 * for a battle view and attaches it to that seat's foreground view. It then adds an adapter-made
 * container to the battle layer, laid out by the current seat canvas and seats. When the seat list
 * is still empty it sets isBattleStartedWaitingSEI so that updateSeatLayout repeats this call once
 * seats arrive.
 */
fun LiveCoreView.onBattleStartedInternal(
    battleInfo: BattleInfo?,
    inviter: SeatUserInfo,
    invitees: List<SeatUserInfo>
) {
    logger.info("oid:$oid, onBattleStart")
    val roomSeatStore = obtainStore<LiveSeatStore>(liveID)
    val roomCoHostStore = obtainStore<CoHostStore>(liveID)
    val battleUsers = listOf(inviter) + invitees
    if (roomSeatStore.liveSeatState.seatList.value.isEmpty()) {
        isBattleStartedWaitingSEI = true
    }
    if (videoViewAdapter != null) {
        if (battleUsers.isEmpty()) {
            logger.warn("oid:$oid, onBattleStart battleUserList is null")
            return
        }
        // Battle views are attached to connected co-host users, not to the battleUsers list; a
        // user with no seat, no foreground view or no adapter view is only logged.
        for (battleUser in roomCoHostStore.coHostState.connected.value) {
            val seat = roomSeatStore.getSeatFullInfo(battleUser.userID)
            val foreground = foregroundViewMap[getKey(seat)]
            logger.info("oid:$oid, createBattleView battleUser:$battleUser")
            val battleView = videoViewAdapter?.createBattleView(SeatInfo(userInfo = battleUser))
            if (foreground != null && battleView != null) {
                foreground.addBattleView(battleView, battleUser)
            } else {
                logger.info("oid:$oid, createBattleView battleUser:$battleUser,foregroundView:#$foreground,battleView#$battleView")
            }
        }
        logger.info("oid:$oid, createBattleContainerView")
        val battleContainerView = videoViewAdapter?.createBattleContainerView()
        if (battleContainerView != null) {
            val seatLayout = SeatLayout(
                canvas = roomSeatStore.liveSeatState.canvas.value,
                seatList = roomSeatStore.liveSeatState.seatList.value
            )
            layoutBattleWidgetsLayer.addFillScreenView(battleContainerView, seatLayout)
        }
    }
}

/**
 * Clears only the waiting flag, so a battle that ends before any seats arrive is not replayed by
 * updateSeatLayout.
 */
fun LiveCoreView.onBattleEndedInternal(battleInfo: BattleInfo, reason: BattleEndedReason?) {
    isBattleStartedWaitingSEI = false
}

/**
 * Registers the handler that answers the engine's getLocalView query with liveLocalViewPointer,
 * read at query time, and restarts the live and camera collectors on the main thread.
 */
fun LiveCoreView.subscribeDataBeforeEnterRoom() {
    logger.info("subscribeDataBeforeEnterRoom OID:$oid, liveId:$liveID (before-enter-room)")

    // setQueryHandler: query interface to get local view pointer (set by addVideoView/updateVideoView)
    EngineBridge.setQueryHandler("CoreViewModule.getLocalView") { _ ->
        """{"view":"$liveLocalViewPointer"}"""
    }

    // Cancelling before relaunching keeps one pair of collectors per view; both collectors are
    // children of this job, so unsubscribeDataBeforeEnterRoom stops both.
    subscribeStateBeforeEnterRoomJob?.cancel()
    subscribeStateBeforeEnterRoomJob = CoroutineScope(Dispatchers.Main).launch {
        launch {
            this@subscribeDataBeforeEnterRoom.onCurrentLiveInfoChanged()
        }
        launch {
            this@subscribeDataBeforeEnterRoom.onCameraStatusChanged()
        }
    }
}

/**
 * Collects camera status for as long as the enclosing job runs. When the camera turns ON on a push
 * view and no live is current, it applies the default one-seat layout unless it equals the last
 * one; through addVideoView this gives the local user a view pointer. Every ON emission also
 * retries opening the local camera on the stored pointer.
 */
suspend fun LiveCoreView.onCameraStatusChanged() {
    val deviceStore = obtainStore<DeviceStore>(liveID)
    val liveStore = obtainStore<LiveListStore>(liveID)
    deviceStore.deviceState.cameraStatus.collect { status ->
        val defaultLayout = getDefaultLayout()
        if (status == DeviceStatus.ON
            && viewType == CoreViewType.PUSH_VIEW
            && liveStore.liveState.currentLive.value.liveID.isEmpty()
            && defaultLayout != lastSeatLayout) {
            logger.info("onCameraStatusChanged OID:$oid, camera=ON, pushView not in room -> apply default layout")
            updateSeatLayout(defaultLayout)
        }
        if (status == DeviceStatus.ON) {
            logger.info("onCameraStatusChanged OID:$oid, camera=ON, trigger proactiveOpenLocalCamera")
            proactiveOpenLocalCamera(liveLocalViewPointer)
        }
    }
}

/**
 * Returns at once for an empty liveID, so no collector runs. When the flow's current value is this
 * view's live it subscribes room data; when the emitted live is empty it unsubscribes and resets
 * the seat views; a switch to a different non-empty live does neither.
 */
suspend fun LiveCoreView.onCurrentLiveInfoChanged() {
    if (liveID.isEmpty()) return
    val liveStore = obtainStore<LiveListStore>(liveID)
    liveStore.liveState.currentLive.collect { liveInfo ->
        logger.info("onCurrentLiveInfoChanged OID:$oid, liveId=$liveID, currentLive=${liveInfo.liveID}")
        if (liveStore.liveState.currentLive.value.liveID == liveID && liveID.isNotEmpty()) {
            subscribeDataAfterEnterRoom()
        } else if (liveInfo.liveID.isEmpty()) {
            unsubscribeDataAfterEnterRoom()
        }
    }
}

/**
 * Cancels both collectors started by subscribeDataBeforeEnterRoom; it does not touch the
 * getLocalView query handler.
 */
fun LiveCoreView.unsubscribeDataBeforeEnterRoom() {
    logger.info("unsubscribeDataBeforeEnterRoom new OID:$oid")
    subscribeStateBeforeEnterRoomJob?.cancel()
}

/**
 * Registers each engine subscription and listener only while its token or reference is null, so
 * repeated calls from the current-live collector do not duplicate them. It then replays state that
 * may have come earlier: users already sending video and the store's current seat list. Seat
 * events go to onSeatListChanged; video events go to onUserVideoStateChanged once decoded.
 */
fun LiveCoreView.subscribeDataAfterEnterRoom() {
    logger.info("subscribeDataAfterEnterRoom new OID:$oid,liveId:$liveID, currentLiveId:${LiveListStore.shared().liveState.currentLive.value.liveID}")
    if (seatListToken == null) {
        logger.error("subscribeDataBeforeEnterRoom register onSeatListChanged, OID:$oid")
        seatListToken = EngineBridge.subscribe(stateChanged) { liveId, jsonStr ->
            onSeatListChanged(liveId, jsonStr)
        }
    }

    if (onUserVideoStateChangedToken == null) {
        logger.error("subscribeDataBeforeEnterRoom register onUserVideoStateChanged, OID:$oid")
        onUserVideoStateChangedToken =
            EngineBridge.subscribe(onUserVideoStateChanged) { liveId, jsonStr ->
                CoreViewModuleDecoder.decodeOnUserVideoStatusChange(jsonStr)
                    ?.also { onUserVideoStateChanged(liveId, it.userId, it.hasVideo) }
            }
    }

    // Replayed after subscribing, so state that existed before the subscriptions still reaches the
    // views.
    compensateVideoAvailable()
    compensateOnSeatListChanged()

    if (liveListListenerImpl == null) {
        liveListListenerImpl = LiveListListenerImpl(this)
        liveListListenerImpl?.let {
            LiveListStoreImpl.shared.addLiveListListener(it)
        }
    }

    if (battleListenerImpl == null) {
        val battleStore = obtainStore<BattleStore>(liveID)
        battleListenerImpl = this.BattleListenerImpl()
        battleStore.addBattleListener(battleListenerImpl)
    }
}

/**
 * Reverses subscribeDataAfterEnterRoom and then clears all seat views. The battle listener is
 * removed and cleared only when liveID is non-empty; otherwise the reference is kept.
 */
fun LiveCoreView.unsubscribeDataAfterEnterRoom() {
    logger.info("unsubscribeDataAfterEnterRoom new OID:$oid,liveId:$liveID")

    liveListListenerImpl?.let {
        LiveListStoreImpl.shared.removeLiveListListener(it)
    }
    liveListListenerImpl = null

    logger.error("unsubscribeDataAfterEnterRoom unregister, OID:$oid")
    onUserVideoStateChangedToken?.let { EngineBridge.unsubscribe(it) }
    onUserVideoStateChangedToken = null
    seatListToken?.let { EngineBridge.unsubscribe(it) }
    seatListToken = null

    if (liveID.isNotEmpty()) {
        val battleStore = obtainStore<BattleStore>(liveID)
        if (battleListenerImpl != null) {
            battleStore.removeBattleListener(battleListenerImpl)
        }
        battleListenerImpl = null
    }
    resetSeatLayout()
}

/**
 * Turns each user the engine reports as having video into a hasVideo=true event for this live, so
 * their remote views start even if those events fired before the subscription.
 */
private fun LiveCoreView.compensateVideoAvailable() {
    val userList = with(CoreViewModuleAPI) { queryUsersHasVideo() }
    if (userList.isEmpty()) {
        logger.warn("compensateVideoAvailable OID:$oid, usersList is empty, ignore")
        return
    }
    for (userID in userList) {
        onUserVideoStateChanged(liveID, userID, true)
    }
}

/**
 * Feeds the store's current seats and canvas into updateSeatLayout. It skips an empty seat list,
 * and a canvas with zero width or height, so this path never passes setConstraintSet a zero canvas
 * dimension.
 */
private fun LiveCoreView.compensateOnSeatListChanged() {
    val store = obtainStore<LiveSeatStore>(liveID)
    val seatList = store.liveSeatState.seatList.value
    val canvas = store.liveSeatState.canvas.value

    if (store.liveSeatState.seatList.value.isEmpty()) {
        logger.warn("compensateOnSeatListChanged skipped OID:$oid, seatList is empty")
        return
    }

    if (canvas.w == 0 || canvas.h == 0) {
        logger.warn("compensateOnSeatListChanged OID:$oid, SKIP: canvas is 0x0, ignore")
        return
    }
    this@compensateOnSeatListChanged.updateSeatLayout(
        SeatLayout(canvas = canvas, seatList = seatList)
    )
}

/**
 * Ignores events with an empty liveID or for another live, and layouts that fail to parse or have
 * no seats; an empty seat list therefore never clears views through this path.
 */
fun LiveCoreView.onSeatListChanged(liveID: String, json: String) {
    if (liveID.isEmpty() || liveID != this.liveID) {
        logger.warn("onSeatListChanged OID:$oid, SKIP: liveID mismatch, event=$liveID, this=${this.liveID}")
        return
    }

    val seatLayout = CoreViewModuleDecoder.parseSeatLayout(json)
    logger.info("onSeatListChanged OID:$oid, ENTER, eventLiveID=$liveID, liveID=${this.liveID}, seatList=${seatLayout?.seatList}")
    if (seatLayout?.seatList == null || seatLayout.seatList.isEmpty()) return

    this.updateSeatLayout(seatLayout)
}

/**
 * Routes a video-state event for this live. A user ID containing "_feedback_" is shown in the mix
 * stream layer's single view, recorded as mixStreamUserId and has its remote audio unmuted. Other
 * remote users get their cached or new view, and startRemoteView is called whether hasVideo is
 * true or false. The logged-in user's own ID leads to stopRemoteView; with no logged-in user every
 * ID takes the remote branch.
 */
fun LiveCoreView.onUserVideoStateChanged(liveID: String, userID: String, hasVideo: Boolean) {
    val viewLiveID = this.liveID
    if (liveID.isEmpty() || viewLiveID != liveID) {
        logger.warn("onUserVideoStateChanged OID:$oid, liveID=$liveID, this.liveID=$viewLiveID, ignore")
        return
    }
    logger.info("oid:$oid, onUserVideoStateChanged userID:$userID, hasVideo:$hasVideo")

    val isMixStreamId = userID.contains("_feedback_")
    val loginUserInfo = LoginStore.shared.loginState.loginUserInfo.value
    if (userID != loginUserInfo?.userID) {
        if (hasVideo) {
            val videoView: TUIVideoView? = if (isMixStreamId) {
                val mixStreamView = layoutMixStreamLayer.getTUIVideoView()
                layoutMixStreamLayer.mixStreamUserId = userID
                with(CoreViewModuleAPI) { muteRemoteAudio(userID, false) }
                mixStreamView
            } else {
                tuiVideoViewMap[userID] ?: createTUIVideoViewByUserId(userID, null)
            }
            with(CoreViewModuleAPI) { startRemoteView(userID, videoView) }
        } else {
            val videoView = tuiVideoViewMap[userID] ?: createTUIVideoViewByUserId(userID, null)
            with(CoreViewModuleAPI) { startRemoteView(userID, videoView) }
        }
    } else {
        with(CoreViewModuleAPI) { stopRemoteView(userID) }
    }
}

/**
 * Returns one cached view per user ID, or for an empty user ID one placeholder per seat key, and
 * creates and caches it on first request. Views are built with the application context. It never
 * adds the view to a layer; callers do that.
 */
fun LiveCoreView.createTUIVideoViewByUserId(userId: String, seatInfo: SeatInfo?): TUIVideoView {
    logger.info("oid:$oid, createTUIVideoViewByUserId userId:$userId,seatInfo:$seatInfo")
    if (TextUtils.isEmpty(userId)) {
        var videoPlaceHolderView = videoPlaceHolderMap[getKey(seatInfo)]
        if (videoPlaceHolderView == null) {
            videoPlaceHolderView = TUIVideoView(context.applicationContext)
            videoPlaceHolderMap[getKey(seatInfo)] = videoPlaceHolderView
        }
        return videoPlaceHolderView
    } else {
        var tuiVideoView = tuiVideoViewMap[userId]
        if (tuiVideoView == null) {
            tuiVideoView = TUIVideoView(context.applicationContext)
            tuiVideoViewMap[userId] = tuiVideoView
        }
        return tuiVideoView
    }
}

/**
 * Opens the local camera on the given native view pointer only when a pointer is set and the
 * shared device store reports the camera ON, passing the current front-camera choice.
 */
private fun proactiveOpenLocalCamera(liveLocalViewPointer: String) {
    if (liveLocalViewPointer.isNotEmpty()) {
        if (DeviceStore.shared().deviceState.cameraStatus.value == DeviceStatus.ON) {
            val isFront = DeviceStore.shared().deviceState.isFrontCamera.value
            EngineBridge.invoke(
                "DeviceModule.openLocalCamera",
                mapOf("isFront" to isFront, "view" to liveLocalViewPointer)
            )
        }
    }
}

/**
 * Returns the first seat occupied by the given user; a null or empty ID, or a user with no seat,
 * gives null.
 */
fun LiveSeatStore.getSeatFullInfo(userID: String?): SeatInfo? {
    if (userID.isNullOrEmpty()) {
        return null
    }
    return liveSeatState.seatList.value.find { seatFullInfo -> seatFullInfo.userInfo.userID == userID }
}

/**
 * Handles the experimental APIs this module recognises and forwards everything else, including
 * JSON that fails to parse, to callExperimental.
 */
fun callExperimentalAPIInternal(jsonStr: String) {
    val handled = parseExperimentalAPIForInternal(jsonStr)
    if (!handled) {
        callExperimental(jsonStr)
    }
}

/**
 * Handles "setCoHostTemplateId", which reads params.templateId into LiveCoreView.coHostTemplateId,
 * and "component", which passes an integer to LiveListStoreImpl.setComponentFramework. A missing
 * key or wrong type raises JSONException, which is logged and reported as not handled, so the call
 * falls through to callExperimental.
 */
private fun parseExperimentalAPIForInternal(jsonStr: String): Boolean {
    try {
        val jsonObject = JSONObject(jsonStr)
        val api = jsonObject.getString("api")
        if ("setCoHostTemplateId" == api) {
            val paramsObject = jsonObject.getJSONObject("params")
            LiveCoreView.coHostTemplateId = paramsObject.getInt("templateId")
            return true
        } else if ("component" == api) {
            val component = jsonObject.getInt("component")
            LiveListStoreImpl.setComponentFramework(component)
            return true
        }
    } catch (e: JSONException) {
        Log.e("LiveCoreView-v1", "API callExperimentalAPI exception:" + e.localizedMessage)
    }
    return false
}
