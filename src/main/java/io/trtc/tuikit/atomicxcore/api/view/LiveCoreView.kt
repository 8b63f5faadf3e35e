/*
 * Provides a live-stream view that builds its layer views at construction, then ties its data
 * subscriptions to the window lifecycle. Attaching subscribes to pre-entry data, detaching drops
 * both pre-entry and post-entry subscriptions, and each measure pass reports the measured size.
 * Public methods mostly delegate to extension functions and CoreViewModuleAPI, which read and
 * write the internal fields declared here, so those fields act as the view's shared state. Battle
 * start and end events reach the view through the inner listener, which forwards them to the
 * matching internal handlers.
 */
package io.trtc.tuikit.atomicxcore.api.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import io.trtc.tuikit.atomicxcore.api.live.BattleEndedReason
import io.trtc.tuikit.atomicxcore.api.live.BattleInfo
import io.trtc.tuikit.atomicxcore.api.live.BattleListener
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import io.trtc.tuikit.atomicxcore.impl.view.live.CoreViewModuleAPI
import io.trtc.tuikit.atomicxcore.impl.view.live.LiveListListenerImpl
import io.trtc.tuikit.atomicxcore.impl.view.live.SeatLayout
import io.trtc.tuikit.atomicxcore.impl.view.live.callExperimentalAPIInternal
import io.trtc.tuikit.atomicxcore.impl.view.live.initAttributes
import io.trtc.tuikit.atomicxcore.impl.view.live.initView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.BackgroundSeatView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.BattleWidgetsLayerView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.ForegroundSeatView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.MixStreamLayerView
import io.trtc.tuikit.atomicxcore.impl.view.live.layer.TemplateView
import io.trtc.tuikit.atomicxcore.impl.view.live.onBattleEndedInternal
import io.trtc.tuikit.atomicxcore.impl.view.live.onBattleStartedInternal
import io.trtc.tuikit.atomicxcore.impl.view.live.setLiveIdInternal
import io.trtc.tuikit.atomicxcore.impl.view.live.setViewSize
import io.trtc.tuikit.atomicxcore.impl.view.live.subscribeDataBeforeEnterRoom
import io.trtc.tuikit.atomicxcore.impl.view.live.unsubscribeDataAfterEnterRoom
import io.trtc.tuikit.atomicxcore.impl.view.live.unsubscribeDataBeforeEnterRoom

import kotlinx.coroutines.Job

open class LiveCoreView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, viewType: CoreViewType = CoreViewType.PLAY_VIEW
) : ConstraintLayout(context, attrs, defStyleAttr) {


    internal val logger = Log.getLiveLog("LiveCoreView")
    /**
     * Captured once at construction from this view's hashCode, so it stays fixed for the life of
     * the instance.
     */
    internal val oid: Int = this@LiveCoreView.hashCode()
    /**
     * Starts as PLAY_VIEW whatever the constructor was given; in the init block the constructor
     * parameter shadows this property, so initAttributes receives the argument, not this field.
     */
    internal var viewType: CoreViewType = CoreViewType.PLAY_VIEW
    internal var liveID = ""

    internal var videoViewAdapter: VideoViewAdapter? = null

    internal var liveLocalViewPointer = ""

    //The following states maintain is for internal use
    internal var viewWidth = 720
    internal var viewHeight = 1280

    // elevation baseline
    internal val elevationBaseline = 4f

    // is full screen or not
    internal var isFullScreenLayout: Boolean = true

    // maintain tui video view for all seat users
    internal val tuiVideoViewMap: HashMap<String, TUIVideoView> = HashMap()
    // place holder view for all seat users
    internal val videoPlaceHolderMap: HashMap<String, TUIVideoView> = HashMap()


    // foreground view map
    internal val foregroundViewMap = HashMap<String, ForegroundSeatView>()

    // background view map
    internal val backgroundViewMap = HashMap<String, BackgroundSeatView>()

    // layout be rendered by seatLayout
    internal var lastSeatLayout: SeatLayout? = null

    internal var subscribeStateBeforeEnterRoomJob: Job? = null

    // maintain listener in live list store
    internal var liveListListenerImpl: LiveListListenerImpl? = null

    // maintain listener in battle store
    internal var battleListenerImpl: BattleListenerImpl? = null

    //Battle started marker
    internal var isBattleStartedWaitingSEI = false

    internal var seatListToken: SubscriptionToken? = null

    internal var onUserVideoStateChangedToken: SubscriptionToken? = null

    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException;
     * startPreviewLiveStream, for instance, reads layoutMixStreamLayer directly.
     */
    internal lateinit var layoutMixStreamLayer: MixStreamLayerView
    internal lateinit var layoutBattleWidgetsLayer: BattleWidgetsLayerView
    internal lateinit var layoutBackgroundWidgetsLayer: TemplateView
    internal lateinit var layoutForegroundWidgetsLayer: TemplateView
    internal lateinit var layoutMultiStreamLayer: TemplateView

    /**
     * Runs after every property initializer above, so all maps and defaults already exist when
     * initAttributes and then initView use them.
     */
    init {
        initAttributes(attrs, viewType)
        initView()
    }

    fun setLiveID(liveID: String) {
        setLiveIdInternal(liveID)
    }

    fun setVideoViewAdapter(adapter: VideoViewAdapter?) {
        videoViewAdapter = adapter
    }

    fun startPreviewLiveStream(liveID: String, isMuteAudio: Boolean, callback: PlayCallback?) {
        // The preview renders into the video view taken from the mix-stream layer, which initView
        // must already have assigned.
        with(CoreViewModuleAPI) { startPreview(liveID, isMuteAudio, layoutMixStreamLayer.getTUIVideoView(), callback) }
    }

    fun stopPreviewLiveStream(liveID: String) {
        with(CoreViewModuleAPI) { stopPreview(liveID) }
    }

    fun setLocalVideoMuteImage(bigBitmap: Bitmap?, smallBitmap: Bitmap?) {}

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        subscribeDataBeforeEnterRoom()
    }

    public override fun onDetachedFromWindow() {
        // Unsubscribes pre-entry and post-entry data before calling super, pairing with the single
        // subscribe in onAttachedToWindow.
        unsubscribeDataBeforeEnterRoom()
        unsubscribeDataAfterEnterRoom()
        super.onDetachedFromWindow()
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // super.onMeasure must run first, since only it sets measuredWidth and measuredHeight; an
        // exact 1080x1920 spec yields setViewSize(1080, 1920).
        setViewSize(measuredWidth, measuredHeight)
    }

    /**
     * Bound to its outer view, so each callback runs the handler of the very instance that created
     * it.
     */
    inner class BattleListenerImpl : BattleListener() {
        override fun onBattleEnded(battleInfo: BattleInfo, reason: BattleEndedReason?) {
            this@LiveCoreView.onBattleEndedInternal(battleInfo, reason)
        }

        override fun onBattleStarted(battleInfo: BattleInfo, inviter: SeatUserInfo, invitees: List<SeatUserInfo>) {
            this@LiveCoreView.onBattleStartedInternal(battleInfo, inviter, invitees)
        }
    }

    companion object {
        /**
         * Exposes this as a static method for Java callers; no view instance is needed.
         */
        @JvmStatic
        fun callExperimentalAPI(jsonStr: String) {
            callExperimentalAPIInternal(jsonStr)
        }

        /**
         * Lives in the companion, so one value is shared by every LiveCoreView and a change
         * affects all of them.
         */
        var coHostTemplateId: Int = 600
    }
}
