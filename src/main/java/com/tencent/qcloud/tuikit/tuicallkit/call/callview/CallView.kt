/*
 * Builds the full-screen call UI and keeps it in step with shared call and device state. The init
 * block inflates the layout, then adds the transcript, hint pill, bubble and minimized-label
 * overlays. It also loads the peer profile and picks one starting phase from CallStore: incoming
 * ringing, multi-party grid or outgoing video. While attached, coroutines collect active-call,
 * self, participant, transcription and device flows, and once self and another participant are
 * both Accept, handleConnected fades the waiting layers out and brings the bars back. Flags such
 * as hasConnected, didEnterMultiMode, isImmersive and openSheetCount are read by layout, touch and
 * visibility code alike, and an incrementing token keeps an older backdrop blur from overwriting a
 * newer one.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitAssets
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher
import com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber.LanguagePickerSheet
import com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber.TapHintPill
import com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber.TranscriptView
import com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber.TranscriptionSettingsSheet
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom.AudioRouteBubble
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom.BackgroundPanel
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom.BeautyPanel
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom.CallControlPanel
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom.MoreMenuBubble
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.overlays.VideoCallingOverlay
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.overlays.WaitingParticipantsView
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.top.TopBarView
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitBottomSheet
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContactLoader
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.api.view.CallLayoutTemplate
import io.trtc.tuikit.atomicxcore.impl.view.call.grid.CallGridLayout
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen call view: waiting surface (avatar, name, status), the engine
 * CallCoreView, top bar, control panel, bubbles and the AI transcript.
 */
class CallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    internal val backdropImage: ImageView
    internal val callCoreView: CallCoreView
    private val avatarImage: ImageView
    private val nameLabel: TextView
    private val statusLabel: TextView
    private val topBar: TopBarView
    private val controlPanel: CallControlPanel
    private val bubbleDismissOverlay: View

    /**
     * Delayed job that shows the tap hint after a video call connects; it is replaced if
     * handleConnected runs again and cancelled on detach.
     */
    private var hintJob: Job? = null
    internal val tapHintPill = TapHintPill(context)

    /**
     * Set to true by handleConnected and never cleared in this class. It stops the state
     * collectors from reporting the connection twice, and it gates immersive taps, the minimized
     * label text and transcript visibility.
     */
    internal var hasConnected = false
    /**
     * Mirrors the last setPictureInPictureMode call; while it is true, handleConnected keeps the
     * bars hidden and the transcript stays gone.
     */
    private var inPictureInPicture = false
    /**
     * Label that covers the whole view in picture-in-picture when there is no video to show;
     * updateMinimizedLabel decides its visibility and text.
     */
    private val minimizedLabel = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.tuicallkit_bg_audio_gradient)
        visibility = GONE
    }

    /**
     * Incremented by every blurBackdrop call. Pending results compare the value they captured
     * against it and drop themselves if a newer request has started since.
     */
    internal var backdropToken = 0
    private var blurJob: Job? = null
    /**
     * True after a tap on a connected video or multi call hides the chrome; single calls then hide
     * the control panel, while multi calls only collapse it.
     */
    private var isImmersive = false
    /**
     * System bar insets captured by the insets listener; navBarInset feeds the control-panel
     * margins and the transcript height caps.
     */
    private var statusBarInset = 0
    private var navBarInset = 0
    /**
     * Parent job of all state collectors; it is replaced on each attach and cancelled on detach,
     * so collectors never outlive the window.
     */
    private var subscribeJob: Job? = null

    private val routeBubble: AudioRouteBubble = AudioRouteBubble(context)
    private val moreBubble: MoreMenuBubble = MoreMenuBubble(context)

    /**
     * Set by enterRingingMode. Once the call connects, it makes the bars fade in from zero alpha;
     * while the view is resized, it keeps the avatar pinned to the ringing overlay's avatar slot.
     */
    private var wasIncomingRinging = false
    /**
     * Endless scale pulse on the avatar while ringing. It is cancelled on detach, restarted on
     * re-attach if it is not running, and cleared on connect.
     */
    private var ringPulseAnimator: ObjectAnimator? = null
    /**
     * Gradient shade laid over the local float preview of an incoming video call; it fades out on
     * connect.
     */
    private var previewShadeView: View? = null

    // Shown while an incoming call is ringing.
    internal var waitingParticipantsView: WaitingParticipantsView? = null

    // Multi-party grid mode and the outgoing video overlay.
    internal var didEnterMultiMode = false
    /**
     * Created only by enterVideoCallingMode; camera-status emissions toggle its camera-off state.
     */
    internal var videoCallingOverlay: VideoCallingOverlay? = null
    private val transcriptView = TranscriptView(context)
    internal var lastTranscriptionEnabled = CallKitConfig.shared.enableAITranscriber
    /**
     * Number of bottom sheets currently shown. presentSheet increments it and each sheet's
     * onDismiss decrements it; while it is above zero, taps neither toggle immersive mode nor get
     * routed to the grid.
     */
    private var openSheetCount = 0
    /**
     * Becomes true the first time multi mode goes immersive and is never reset here. The panel
     * keeps its edge-to-edge bar styling after it expands again and on later inset changes.
     */
    private var barBackgroundLatched = false

    /**
     * Grid whose geometry callback is currently bound, kept so the callback can be detached when
     * the grid instance changes or the view detaches.
     */
    private var observedGridLayout: CallGridLayout? = null

    // MARK: - Init

    init {
        // Lets children draw past their own bounds, for example the avatar scaled to 1.05 by the
        // ringing pulse.
        clipChildren = false
        clipToPadding = false
        // Set before inflation, so it is already in place when the inflated layout creates the
        // CallCoreView instance.
        CallCoreView.defaultAvatarImage = defaultAvatarDrawable()
        // Inflated with attachToRoot true; every addView call below stacks its overlay above the
        // inflated views, in call order.
        LayoutInflater.from(context).inflate(R.layout.tuicallkit_call_view, this, true)

        backdropImage = findViewById(R.id.backdrop_image)
        callCoreView = findViewById(R.id.call_core)
        avatarImage = findViewById(R.id.avatar_image)
        nameLabel = findViewById(R.id.name_label)
        statusLabel = findViewById(R.id.status_label)
        topBar = findViewById(R.id.top_bar)
        controlPanel = findViewById(R.id.control_panel)

        // The insets listener reads topBar and controlPanel, so it is installed only after both
        // have been found.
        installInsetsDispatch()
        injectEngineAssets()

        avatarImage.setImageDrawable(defaultAvatarDrawable())

        // Lifts the avatar 100dp above its laid-out centre; transitionToConnected animates a
        // single audio call back to this same offset.
        avatarImage.translationY = -dp(AVATAR_CENTER_OFFSET_DP, context).toFloat()
        avatarImage.outlineProvider = RoundedOutlineProvider(AVATAR_CORNER_RADIUS_DP)

        transcriptView.visibility = View.GONE
        // Initial bottom placement only; applyTranscriptConstraints switches it to TOP gravity
        // with a computed top margin on every size change.
        val transcriptLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.BOTTOM
            marginStart = dp(24, context)
            marginEnd = dp(24, context)
            bottomMargin = dp(220, context)
        }
        addView(transcriptView, transcriptLp)

        // Hint pill centred at the top; onSizeChanged then sets its top margin as a fraction of
        // the view height.
        addView(
            tapHintPill,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.TOP,
            )
        )

        // Transparent full-screen catcher added below the bubbles, so a tap anywhere outside an
        // open bubble closes it.
        bubbleDismissOverlay = View(context).apply {
            visibility = View.GONE
            setOnClickListener { dismissBubbles() }
        }
        addView(
            bubbleDismissOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        )
        routeBubble.visibility = View.GONE
        moreBubble.visibility = View.GONE
        // Bubbles are added after the dismiss overlay, so they draw and receive touches above it;
        // these widths match the bubbleW values used when positioning them.
        addView(routeBubble, FrameLayout.LayoutParams(dp(264, context), FrameLayout.LayoutParams.WRAP_CONTENT))
        addView(moreBubble, FrameLayout.LayoutParams(dp(212, context), FrameLayout.LayoutParams.WRAP_CONTENT))
        // Added after the other init overlays so it covers them; updateMinimizedLabel also brings
        // it to the front, because later phase overlays are added after init.
        addView(
            minimizedLabel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )

        // Panel callbacks route bubble toggles here, and the expand action always leaves immersive
        // mode.
        controlPanel.onSpeakerBubbleToggle = { toggleRouteBubble() }
        controlPanel.onMoreBubbleToggle = { toggleMoreBubble() }
        controlPanel.onExpand = { setImmersive(false) }
        transcriptView.onPickSettings = { presentTranscriptionSettings() }
        routeBubble.onSelect = { device ->
            CallLauncher.selectAudioRoute(device)
            dismissBubbles()
        }
        // Every selection closes the bubbles first. Only blur background and beauty open a sheet;
        // other items do nothing here.
        moreBubble.setOnSelect { item ->
            dismissBubbles()
            when (item) {
                MoreMenuBubble.Item.BlurBackground -> presentPanel(BackgroundPanel(context))
                MoreMenuBubble.Item.Beauty -> presentPanel(BeautyPanel(context))
                else -> Unit
            }
        }

        // Starts an async profile load whose callback may later replace the name, avatar and
        // backdrop.
        loadPeerProfile()

        // Default avatar as backdrop until the peer's avatar is loaded.
        blurBackdrop(defaultAvatarBitmap())

        // Precedence: an incoming invite wins even in a multi or video call, then multi, then
        // video. A single audio call that is not ringing enters none of these modes and keeps the
        // inflated waiting surface.
        if (isIncomingRinging()) {
            enterRingingMode()
        } else if (isMulti()) {
            enterMultiMode()
        } else if (isVideo()) {
            enterVideoCallingMode()
        }
    }

    // MARK: - Phase detection

    internal fun isVideo(): Boolean =
        CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video

    /**
     * True only while self is still Waiting and the inviter id is non-empty and differs from the
     * logged-in user. With no logged-in user, selfId is empty, so any non-empty inviter counts.
     */
    internal fun isIncomingRinging(): Boolean {
        val state = CallStore.shared.observerState
        val selfId = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
        val activeCall = state.activeCall.value
        return state.selfInfo.value.status == CallParticipantStatus.Waiting &&
                activeCall.inviterId.isNotEmpty() &&
                activeCall.inviterId != selfId
    }

    /**
     * Any one of three signals marks a multi-party call: a chat group id, more than one invitee,
     * or more than two participants. Example: a 1:1 call with one invitee and two participants
     * gives false; a third participant flips it to true.
     */
    internal fun isMulti(): Boolean {
        val state = CallStore.shared.observerState
        val activeCall = state.activeCall.value
        return activeCall.chatGroupId.isNotEmpty() ||
                activeCall.inviteeIds.size > 1 ||
                state.allParticipants.value.size > 2
    }

    // MARK: - Permission handlers

    /**
     * Sets the handlers the control panel uses to request microphone and
     * camera permission.
     */
    fun setPermissionHandlers(
        onMicrophone: ((CompletionHandler) -> Unit)?,
        onCamera: ((() -> Unit) -> Unit)?
    ) {
        controlPanel.onMicOpenRequest = onMicrophone
        controlPanel.onCameraPermissionRequest = onCamera
    }

    fun setOnMinimizeClickListener(onClick: () -> Unit) {
        topBar.setOnMinimizeClickListener(onClick)
    }

    /**
     * A ringing call hides the bars whatever the mode. Outside picture-in-picture, an immersive
     * single call keeps its panel hidden, while multi mode keeps the panel visible in collapsed
     * form. Leaving picture-in-picture does not reopen bubbles.
     */
    fun setPictureInPictureMode(enabled: Boolean) {
        inPictureInPicture = enabled
        topBar.visibility = if (enabled || isIncomingRinging()) View.GONE else View.VISIBLE
        controlPanel.visibility = when {
            enabled || isIncomingRinging() -> View.GONE
            !didEnterMultiMode && isImmersive -> View.GONE
            else -> View.VISIBLE
        }
        if (enabled) {
            dismissBubbles()
        }
        updateMinimizedLabel()
        refreshTranscriptVisibility()
    }

    /**
     * Shown in picture-in-picture for any call that is not yet connected and for connected audio
     * calls; a connected video call shows its video instead. The text is the voice label once
     * connected and the calling label before that.
     */
    private fun updateMinimizedLabel() {
        minimizedLabel.visibility =
            if (inPictureInPicture && (!hasConnected || !isVideo())) View.VISIBLE else View.GONE
        if (minimizedLabel.visibility == View.VISIBLE) {
            minimizedLabel.setText(
                if (hasConnected) R.string.tuicallkit_call_voice else R.string.tuicallkit_call_calling,
            )
            // Raised above overlays added after init, such as the ringing or video overlays.
            minimizedLabel.bringToFront()
        }
    }

    // MARK: - Lifecycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for insets again, so the listener re-runs with current bar sizes on every attach.
        ViewCompat.requestApplyInsets(this)
        // Detach drops the grid callback, so the grid is bound again when the view comes back in
        // multi mode.
        if (didEnterMultiMode) {
            bindGridLayout()
        }
        // Restarts a pulse that an earlier detach cancelled; takeIf avoids restarting one that is
        // already running.
        ringPulseAnimator?.takeIf { !it.isStarted }?.start()
        subscribeCallState()
    }

    /**
     * Cancels every job and animator this view started and unhooks the grid callback, so nothing
     * touches the view after it leaves the window.
     */
    override fun onDetachedFromWindow() {
        subscribeJob?.cancel()
        subscribeJob = null
        blurJob?.cancel()
        blurJob = null
        hintJob?.cancel()
        hintJob = null
        ringPulseAnimator?.cancel()
        observedGridLayout?.onGeometryChanged = null
        observedGridLayout = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (wasIncomingRinging) syncAvatarToRingingSlot()
        (tapHintPill.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.topMargin = (h * 462f / 852f).toInt()
            tapHintPill.layoutParams = lp
        }
        applyTranscriptConstraints()
    }

    // MARK: - Touch

    private var routeTouchToGrid = false
    private var tapDownX = 0f
    private var tapDownY = 0f
    private var tapMoved = false
    /**
     * Movement beyond this many pixels on either axis turns the gesture into a drag, which no
     * longer counts as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * Tap tracking runs before routing and whatever the target, so a tap can toggle immersive mode
     * even when a child also handles it. CANCEL marks the gesture as moved, so it never counts as
     * a tap.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tapDownX = ev.rawX
                tapDownY = ev.rawY
                tapMoved = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tapMoved &&
                    (Math.abs(ev.rawX - tapDownX) > touchSlop ||
                            Math.abs(ev.rawY - tapDownY) > touchSlop)
                ) {
                    tapMoved = true
                }
            }
            MotionEvent.ACTION_CANCEL -> tapMoved = true
            MotionEvent.ACTION_UP -> if (!tapMoved) handleImmersiveTap(ev)
        }

        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The routing decision is made only at gesture start, after tap tracking has been
            // reset.
            routeTouchToGrid = shouldRouteTouchToGrid(ev)
        }

        if (routeTouchToGrid) {
            val handled = dispatchToGrid(ev)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Cleared once the gesture ends, so the next DOWN decides again.
                routeTouchToGrid = false
            }
            return handled
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Forwards a gesture to the grid only in multi mode with no sheet or bubble open. It must
     * start on the transcript or hint pill, which lie over the grid, but not on a clickable
     * transcript control, and a participant tile must lie underneath.
     */
    private fun shouldRouteTouchToGrid(ev: MotionEvent): Boolean {
        if (!didEnterMultiMode || openSheetCount > 0) return false
        if (routeBubble.isVisible || moreBubble.isVisible || bubbleDismissOverlay.isVisible) return false
        if (!isTouchOn(transcriptView, ev) && !isTouchOn(tapHintPill, ev)) return false

        if (hitsInteractiveChild(transcriptView, ev.rawX.toInt(), ev.rawY.toInt())) {
            return false
        }
        return hitsParticipantView(ev)
    }

    private fun isTouchOn(view: View, ev: MotionEvent): Boolean {
        // Hidden or fully transparent views are treated as absent even when laid out.
        if (!view.isVisible || view.alpha == 0f) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        return rect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    /**
     * Sends a copy moved from screen coordinates into the grid's local ones, skipping any overlay
     * above the grid. With no grid found, the event takes normal dispatch; the copy is recycled
     * and the original is left untouched.
     */
    private fun dispatchToGrid(ev: MotionEvent): Boolean {
        val grid = findGridLayout(callCoreView) ?: return super.dispatchTouchEvent(ev)
        val loc = IntArray(2)
        grid.getLocationOnScreen(loc)
        val copy = MotionEvent.obtain(ev)
        // Example: raw point (500, 900) with the grid at screen position (0, 120) becomes local
        // point (500, 780).
        copy.setLocation(ev.rawX - loc[0], ev.rawY - loc[1])
        val handled = grid.dispatchTouchEvent(copy)
        copy.recycle()
        return handled
    }

    /**
     * Toggles immersive mode only for a connected video or multi call with no sheet or bubble
     * open. The tap must miss every clickable control in the bars and transcript, and every
     * participant view.
     */
    private fun handleImmersiveTap(e: MotionEvent) {
        if (!isVideo() && !didEnterMultiMode) return
        if (!hasConnected) return
        if (openSheetCount > 0) return
        if (routeBubble.isVisible || moreBubble.isVisible) return

        val x = e.rawX.toInt()
        val y = e.rawY.toInt()
        // Taps on clickable parts of the bars don't toggle immersive mode.
        if (topBar.isVisible && hitsInteractiveChild(topBar, x, y)) return
        if (controlPanel.isVisible && hitsInteractiveChild(controlPanel, x, y)) return
        if (transcriptView.isVisible && hitsInteractiveChild(transcriptView, x, y)) return
        val hitsParticipant = hitsParticipantView(e)
        findGridLayout(callCoreView)
        if (hitsParticipant) return

        setImmersive(!isImmersive)
    }

    /**
     * Depth-first search: a clickable descendant under the point wins first, then the group
     * itself. A view that does not contain the point is skipped together with its whole subtree.
     */
    private fun hitsInteractiveChild(view: View, x: Int, y: Int): Boolean {
        if (!view.isVisible) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return false
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (hitsInteractiveChild(view.getChildAt(i), x, y)) return true
            }
            return view.hasOnClickListeners() || view.isClickable
        }
        return view.isClickable || view.hasOnClickListeners()
    }

    /**
     * With a grid present, asks the grid directly in grid-local coordinates; otherwise searches
     * the view tree below.
     */
    private fun hitsParticipantView(e: MotionEvent): Boolean {
        if (!callCoreView.isVisible) return false
        val rect = Rect()
        if (!callCoreView.getGlobalVisibleRect(rect) || !rect.contains(e.rawX.toInt(), e.rawY.toInt())) return false
        val grid = findGridLayout(callCoreView)
        if (grid != null) {
            val loc = IntArray(2)
            grid.getLocationOnScreen(loc)
            return grid.containsParticipantAt(e.rawX - loc[0], e.rawY - loc[1])
        }
        // Without a grid, outside multi mode only participant views narrower
        // than 200dp (the small float preview) swallow the tap.
        val smallWidthLimit = dp(200, context)
        return findParticipantHit(callCoreView, e.rawX.toInt(), e.rawY.toInt(), smallWidthLimit)
    }

    /**
     * Matches participant views by runtime simple class name. In multi mode any hit participant
     * view counts; otherwise only views narrower than the limit do, so a tap on a full-screen
     * remote video still toggles immersive mode.
     */
    private fun findParticipantHit(view: View, x: Int, y: Int, smallWidthLimit: Int): Boolean {
        if (view !is ViewGroup) return false
        val rect = Rect()
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            if (!child.isVisible) continue
            if (!child.getGlobalVisibleRect(rect) || !rect.contains(x, y)) continue
            if (child.javaClass.simpleName == "CallParticipantView" &&
                (didEnterMultiMode || child.width < smallWidthLimit)
            ) {
                return true
            }
            if (findParticipantHit(child, x, y, smallWidthLimit)) return true
        }
        return false
    }

    /**
     * Consumes every touch that no child handled, so views behind the call screen never receive
     * it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    // MARK: - Insets & layout helpers

    private fun installInsetsDispatch() {
        // Runs on every insets dispatch and returns the insets unconsumed, so children still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            statusBarInset = bars.top
            navBarInset = bars.bottom
            (topBar.layoutParams as? ConstraintLayout.LayoutParams)?.let { lp ->
                lp.topMargin = bars.top + dp(8, context)
                topBar.layoutParams = lp
            }
            // Reapplied with the latched mode, so a new navigation-bar inset reaches the panel in
            // either mode.
            applyControlPanelBarMode(barMode = barBackgroundLatched)
            insets
        }
    }

    /**
     * Hands asset paths to the engine view only when they are non-empty, leaving its own defaults
     * otherwise.
     */
    private fun injectEngineAssets() {
        val waitingPath = CallKitAssets.waitingAnimationPath()
        if (waitingPath.isNotEmpty()) {
            callCoreView.setWaitingAnimation(waitingPath)
        }
        val volumeIcons = CallKitAssets.volumeIconPaths()
        if (volumeIcons.isNotEmpty()) {
            callCoreView.setVolumeLevelIcons(volumeIcons)
        }
    }

    /**
     * Closes the bubbles and refreshes top-bar and transcript sizing first, then styles the panel.
     * Multi mode latches the bar background the first time it goes immersive and only collapses
     * the panel; single calls hide the panel entirely.
     */
    private fun setImmersive(immersive: Boolean) {
        isImmersive = immersive
        dismissBubbles()
        topBar.updateMinimizeVisibility()
        transcriptView.isImmersiveExpanded = immersive
        applyTranscriptConstraints()

        if (didEnterMultiMode) {
            if (immersive) barBackgroundLatched = true
            // In multi mode the panel stays visible and collapses instead of hiding.
            controlPanel.visibility = View.VISIBLE
            controlPanel.setCollapsed(immersive)
            controlPanel.setBarBackground(barBackgroundLatched)
            applyControlPanelBarMode(barMode = barBackgroundLatched)
        } else {
            controlPanel.visibility = if (immersive) View.GONE else View.VISIBLE
        }
    }

    /**
     * Switches the control panel between an edge-to-edge bar (content inset
     * by the navigation bar) and a floating panel with side margins.
     */
    private fun applyControlPanelBarMode(barMode: Boolean) {
        // Does nothing if the panel is not laid out in a ConstraintLayout.
        val lp = controlPanel.layoutParams as? ConstraintLayout.LayoutParams ?: return
        if (barMode) {
            lp.marginStart = 0
            lp.marginEnd = 0
            lp.bottomMargin = 0
            // In bar mode the panel reaches the screen bottom and pads its content by the
            // navigation bar; in floating mode the bottom margin lifts the whole panel above it
            // instead.
            controlPanel.setBarContentBottomInset(navBarInset)
        } else {
            lp.marginStart = dp(16, context)
            lp.marginEnd = dp(16, context)
            lp.bottomMargin = navBarInset
        }
        controlPanel.layoutParams = lp
    }

    // MARK: - View assembly

    private fun subscribeCallState() {
        subscribeJob?.cancel()
        // Fresh scope on each attach; the inner launches are children of the returned job, so
        // cancelling subscribeJob stops every collector at once.
        subscribeJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            launch {
                CallStore.shared.observerState.activeCall.collect {
                    // A late join promotes a connected 1:1 call into multi mode; enterMultiMode
                    // ignores repeated calls.
                    if (hasConnected && isMulti()) enterMultiMode()
                }
            }
            launch {
                // Connection is checked from both the self flow and the participant flow, since
                // either may be the last to update; the hasConnected check stops these collectors
                // from calling handleConnected twice.
                CallStore.shared.observerState.selfInfo.collect { self ->
                    val participants = CallStore.shared.observerState.allParticipants.value
                    if (!hasConnected && self.status == CallParticipantStatus.Accept &&
                        participants.any { it.id != self.id && it.status == CallParticipantStatus.Accept }
                    ) {
                        handleConnected()
                    }
                }
            }
            launch {
                CallStore.shared.observerState.allParticipants.collect { participants ->
                    diffParticipantChanges(participants.map { it.id to it.status })
                    val self = CallStore.shared.observerState.selfInfo.value
                    if (!hasConnected && self.status == CallParticipantStatus.Accept &&
                        participants.any { it.id != self.id && it.status == CallParticipantStatus.Accept }
                    ) {
                        handleConnected()
                    }
                }
            }
            // Runs in the same scope, so it is cancelled along with the other collectors.
            launch { TranscriptionObserver(this@CallView).observe() }
            // A change to either the speaker list or the current route refreshes an open route
            // bubble.
            launch { DeviceStore.shared().deviceState.speakerList.collect { refreshRouteBubbleIfVisible() } }
            launch { DeviceStore.shared().deviceState.currentSpeaker.collect { refreshRouteBubbleIfVisible() } }
            launch {
                DeviceStore.shared().deviceState.cameraStatus.collect { status ->
                    videoCallingOverlay?.setCameraOff(status != DeviceStatus.ON)
                }
            }
        }
    }

    /**
     * Marks the call connected and reveals the bars unless in picture-in-picture. Multi mode is
     * entered before the transition, so avatar and name are already gone and are not faded again.
     * A video call also schedules the tap hint for 2 s later.
     */
    internal fun handleConnected() {
        hasConnected = true
        refreshTranscriptVisibility()
        topBar.visibility = if (inPictureInPicture) View.GONE else View.VISIBLE
        controlPanel.visibility = if (inPictureInPicture) View.GONE else View.VISIBLE
        updateMinimizedLabel()
        if (isMulti()) {
            enterMultiMode()
        }
        topBar.handleConnected()
        transitionToConnected()
        if (isVideo()) {
            hintJob?.cancel()
            // Separate scope from the collectors; only hintJob holds it, and detach cancels it.
            hintJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
                delay(2000)
                tapHintPill.showTemporarily()
            }
        }
    }

    /**
     * Fades every visible waiting overlay over 250 ms, plus avatar and name unless the call is
     * single audio, then fades the bars back in. Single audio instead keeps avatar and name, fades
     * the status out, moves both to the centre offset and resizes the avatar to the voice size.
     */
    private fun transitionToConnected() {
        val waitingLikeViews = listOfNotNull(waitingParticipantsView, videoCallingOverlay, previewShadeView)
            .filter { it.visibility == View.VISIBLE }
        val singleAudio = !isVideo() && !isMulti()
        // Stop the ringing pulse and reset the avatar scale.
        ringPulseAnimator?.cancel()
        ringPulseAnimator = null
        avatarImage.scaleX = 1f
        avatarImage.scaleY = 1f
        // In single audio, avatar and name stay as the connected display, so they are not faded.
        val waitingLayers = if (singleAudio) {
            emptyList()
        } else {
            listOf(avatarImage, nameLabel).filter { it.visibility == View.VISIBLE }
        }
        callCoreView.visibility = if (singleAudio) GONE else VISIBLE
        // In single audio the status label fades out further below, unless the call started by
        // ringing, where it was already hidden.
        if (!singleAudio || wasIncomingRinging) {
            statusLabel.visibility = GONE
        }

        if (wasIncomingRinging) {
            // After ringing the bars were gone; starting them at zero alpha lets the animations
            // below fade them in.
            topBar.alpha = 0f
            controlPanel.alpha = 0f
        }

        // ---- Fade out waiting layers (parallel, 250ms) ----

        for (overlay in waitingLikeViews) {
            // Alpha is restored after hiding, so the view is opaque if it is shown again.
            overlay.animate().alpha(0f).setDuration(250).withEndAction {
                overlay.visibility = GONE
                overlay.alpha = 1f
            }.start()
        }
        for (view in waitingLayers) {
            view.animate().alpha(0f).setDuration(250).withEndAction {
                view.visibility = GONE
                view.alpha = 1f
            }.start()
        }

        // ---- Top bar + control panel restoration ----

        topBar.animate().alpha(1f).setDuration(250).start()
        controlPanel.animate().alpha(1f).setDuration(250).start()

        if (singleAudio) {
            statusLabel.animate().alpha(0f).setDuration(250).withEndAction {
                statusLabel.visibility = GONE
                statusLabel.alpha = 1f
            }.start()

            // Same offset as set in init; after ringing, the avatar sat on the ringing slot, so
            // this moves it back.
            val targetTranslation = -dp(AVATAR_CENTER_OFFSET_DP, context).toFloat()
            avatarImage.animate().translationY(targetTranslation).setDuration(250).start()
            nameLabel.animate().translationY(targetTranslation).setDuration(250).start()

            val finalSize = dp(VOICE_AVATAR_SIZE_DP, context)
            // Animates only when the width differs; each frame reassigns layoutParams so the new
            // size is laid out.
            val startW = avatarImage.layoutParams.width
            if (startW != finalSize) {
                ValueAnimator.ofInt(startW, finalSize).apply {
                    duration = 250
                    addUpdateListener { va ->
                        val size = va.animatedValue as Int
                        avatarImage.layoutParams = avatarImage.layoutParams.also {
                            it.width = size
                            it.height = size
                        }
                    }
                    start()
                }
            }
        }
    }

    internal fun refreshTranscriptVisibility() {
        val enabled = CallKitConfig.shared.enableAITranscriber
        // Visible only when the config flag is on, the call is connected and the view is not in
        // picture-in-picture.
        transcriptView.visibility = if (enabled && hasConnected && !inPictureInPicture) View.VISIBLE else View.GONE
    }

    internal fun refreshTranscriptLayoutMode() {
        if (!didEnterMultiMode) {
            transcriptView.layoutMode = TranscriptView.LayoutMode.Single
            return
        }
        // Uses the grid's row count; before it is laid out, derives it from
        // the participant count.
        val rows = observedGridLayout?.rows?.takeIf { it > 0 } ?: run {
            // Fallback when the grid reports no rows: 1 participant gives 1 column, 2 or 4 give 2
            // columns, and anything else gives 3. Examples: 5 participants give ceil(5/3) = 2
            // rows, 4 give 2 rows, and 0 give 0 rows.
            val n = CallStore.shared.observerState.allParticipants.value.size
            val cols = when (n) {
                1 -> 1
                2, 4 -> 2
                else -> 3
            }
            ceil(n.toDouble() / cols).toInt()
        }
        transcriptView.layoutMode = TranscriptView.LayoutMode.Multi(rows)
    }

    /**
     * Moves the geometry callback to the current grid, clearing the old one first; a null grid
     * simply unbinds. The transcript is recomputed at once only when the grid instance changed;
     * otherwise the next geometry callback recomputes it.
     */
    private fun bindGridLayout() {
        val layout = findGridLayout(callCoreView)
        val isNewBinding = observedGridLayout !== layout
        observedGridLayout?.onGeometryChanged = null
        observedGridLayout = layout
        layout?.onGeometryChanged = {
            refreshTranscriptLayoutMode()
            applyTranscriptConstraints()
        }
        if (isNewBinding) {
            refreshTranscriptLayoutMode()
            applyTranscriptConstraints()
        }
    }

    /**
     * Depth-first search that returns the first CallGridLayout found, or null.
     */
    private fun findGridLayout(view: View): CallGridLayout? {
        if (view is CallGridLayout) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val hit = findGridLayout(view.getChildAt(i))
                if (hit != null) return hit
            }
        }
        return null
    }

    /** Positions the transcript below the call content and caps its height. */
    private fun applyTranscriptConstraints() {
        // Does nothing until the transcript has FrameLayout params; from here on gravity is always
        // TOP, and the position comes from the top margin alone.
        val lp = transcriptView.layoutParams as? FrameLayout.LayoutParams ?: return
        lp.gravity = Gravity.TOP
        lp.bottomMargin = 0
        val top = if (didEnterMultiMode) {
            val grid = findGridLayout(callCoreView)
            // Grid was replaced after the geometry listener bound to an old view.
            if (grid !== observedGridLayout) {
                bindGridLayout()
                return
            }
            // Falls back to a fraction of the height when the grid reports no caption position: an
            // 852-px view gets 468 px.
            grid?.captionTopPx?.takeIf { it > 0 } ?: (height * 468f / 852f).toInt()
        } else {
            (height * 469f / 852f).toInt()
        }
        lp.topMargin = top
        val maxHeight = when {
            // Space kept free below the transcript: multi immersive keeps the nav bar plus 76dp,
            // multi otherwise has no cap (null), single immersive keeps 34dp and single normal
            // keeps 220dp.
            didEnterMultiMode && isImmersive -> navBarInset + dp(76, context)
            didEnterMultiMode -> null
            isImmersive -> dp(34, context)
            else -> dp(220, context)
        }
        // Example: height 2000, top 1100 and reserve 440 give a maximum of 460 px; a negative
        // result clamps to 0.
        val available = maxHeight?.let { (height - it - top).coerceAtLeast(0) }
        transcriptView.availableMaxHeight = available
        transcriptView.layoutParams = lp
    }

    // MARK: - Bubble toggles

    private fun toggleRouteBubble() {
        // Tapping the same button closes its own bubble; otherwise any open bubble closes before
        // this one opens, so at most one bubble is visible.
        if (routeBubble.isVisible) {
            dismissBubbles()
            return
        }
        dismissBubbles()
        showRouteBubble()
    }

    /**
     * Places the bubble above the speaker button, centred on it but kept 12dp from each side, with
     * its bottom edge 12dp above the button's top. Stops silently if the anchor is missing or not
     * visible on screen.
     */
    private fun showRouteBubble() {
        val anchor = controlPanel.getSpeakerAnchor() ?: return
        // Anchor and own rects in screen coordinates.
        val anchorRect = Rect()
        if (!anchor.getGlobalVisibleRect(anchorRect)) return
        val localRect = Rect()
        getGlobalVisibleRect(localRect)

        val deviceState = DeviceStore.shared().deviceState
        routeBubble.reload(
            deviceState.speakerList.value,
            deviceState.currentSpeaker.value,
        )

        bubbleDismissOverlay.visibility = View.VISIBLE
        routeBubble.visibility = View.VISIBLE
        val bubbleW = dp(264, context)
        val centerX = anchorRect.centerX() - localRect.left
        // Example: width 1080, bubble 528 and margin 24. A button centre of 100 gives 100 - 264 =
        // -164, clamped to 24, so the arrow sits 76 px from the bubble's start.
        val startX = (centerX - bubbleW / 2).coerceIn(dp(12, context), width - bubbleW - dp(12, context))
        // Layout params are applied on a later message-loop pass, using the rects measured just
        // now.
        routeBubble.post {
            val lp = routeBubble.layoutParams as FrameLayout.LayoutParams
            lp.marginStart = startX
            lp.gravity = Gravity.BOTTOM
            // Distance from this view's bottom edge to the button's top, plus 12dp, so the bubble
            // ends just above the button.
            lp.bottomMargin = (localRect.bottom - anchorRect.top) + dp(12, context)
            routeBubble.layoutParams = lp
            routeBubble.setArrowCenterX((centerX - startX).toFloat())
        }
    }

    private fun toggleMoreBubble() {
        if (moreBubble.isVisible) {
            dismissBubbles()
            return
        }
        dismissBubbles()
        showMoreBubble()
    }

    /**
     * Same placement as the route bubble, but anchored to the more button with a 212dp width;
     * there is no device data to reload.
     */
    private fun showMoreBubble() {
        val anchor = controlPanel.getMoreAnchor() ?: return
        val anchorRect = Rect()
        if (!anchor.getGlobalVisibleRect(anchorRect)) return
        val localRect = Rect()
        getGlobalVisibleRect(localRect)

        bubbleDismissOverlay.visibility = View.VISIBLE
        moreBubble.visibility = View.VISIBLE
        val bubbleW = dp(212, context)
        val centerX = anchorRect.centerX() - localRect.left
        val startX = (centerX - bubbleW / 2).coerceIn(dp(12, context), width - bubbleW - dp(12, context))
        moreBubble.post {
            val lp = moreBubble.layoutParams as FrameLayout.LayoutParams
            lp.marginStart = startX
            lp.gravity = Gravity.BOTTOM
            lp.bottomMargin = (localRect.bottom - anchorRect.top) + dp(12, context)
            moreBubble.layoutParams = lp
            moreBubble.setArrowCenterX((centerX - startX).toFloat())
        }
    }

    /**
     * Called by the device collectors; a hidden bubble instead reloads its data when
     * showRouteBubble opens it again.
     */
    internal fun refreshRouteBubbleIfVisible() {
        if (routeBubble.isVisible) {
            val deviceState = DeviceStore.shared().deviceState
            routeBubble.reload(
                deviceState.speakerList.value,
                deviceState.currentSpeaker.value,
            )
        }
    }

    private fun dismissBubbles() {
        routeBubble.visibility = View.GONE
        moreBubble.visibility = View.GONE
        bubbleDismissOverlay.visibility = View.GONE
    }

    // MARK: - Sheets

    private fun presentTranscriptionSettings() {
        // The close callback is wired after presenting, because it needs the sheet instance;
        // picking a language opens a second sheet on top, which also counts in openSheetCount.
        val settings = TranscriptionSettingsSheet(context)
        settings.setOnPickLanguage { presentLanguagePicker() }
        val sheet = presentSheet(settings, style = CallKitBottomSheet.Style.GENERIC)
        settings.setOnClose { sheet.dismiss() }
    }

    private fun presentLanguagePicker() {
        val lang = LanguagePickerSheet(context)
        val sheet = presentSheet(lang, style = CallKitBottomSheet.Style.GENERIC)
        lang.onFinish = { sheet.dismiss() }
    }

    private fun presentPanel(content: View) {
        presentSheet(content)
    }

    /**
     * Every sheet goes through here so that openSheetCount stays accurate: the count rises before
     * show and falls again in the sheet's onDismiss.
     */
    private fun presentSheet(
        content: View,
        style: CallKitBottomSheet.Style = CallKitBottomSheet.Style.CALL_PANEL,
    ): CallKitBottomSheet {
        val sheet = CallKitBottomSheet(context)
        sheet.onDismiss = {
            openSheetCount = openSheetCount - 1
        }
        openSheetCount += 1
        sheet.show(this, content, style)
        return sheet
    }

    // MARK: - Phase modes

    private fun enterRingingMode() {
        // Hides the bars and status, shows the pulsing avatar and name, and adds the accept/reject
        // overlay on top. Incoming video also shows the local preview under a shade.
        wasIncomingRinging = true
        topBar.visibility = View.GONE
        controlPanel.visibility = View.GONE
        statusLabel.visibility = View.GONE
        avatarImage.visibility = View.VISIBLE
        nameLabel.visibility = View.VISIBLE
        // A single audio call uses a 110dp avatar; video or multi calls use 96dp.
        val size = dp(if (!isVideo() && !isMulti()) VOICE_AVATAR_SIZE_DP else 96, context)
        avatarImage.layoutParams = avatarImage.layoutParams.also {
            it.width = size
            it.height = size
        }
        avatarImage.outlineProvider = RoundedOutlineProvider(AVATAR_CORNER_RADIUS_DP)
        startRingingPulse()
        if (isVideo()) {
            // Incoming video shows the float template under a shade inserted at child index 1,
            // below every overlay added later.
            callCoreView.setLayoutTemplate(CallLayoutTemplate.Float)
            callCoreView.visibility = View.VISIBLE
            val shade = PreviewShadeView(context)
            addView(
                shade,
                1,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                ),
            )
            previewShadeView = shade
        }
        val waiting = WaitingParticipantsView(context)
        waiting.reload()
        waiting.setOnAccept(RingingAcceptAction)
        waiting.setOnReject(RingingRejectAction)
        // The avatar follows the overlay's slot whenever its content lays out, and once more after
        // the first layout pass via post.
        waiting.setOnContentLayout { syncAvatarToRingingSlot() }
        addView(
            waiting,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        waitingParticipantsView = waiting
        waiting.post { syncAvatarToRingingSlot() }
    }

    // Moves avatar and name onto the avatar slot of the ringing overlay.
    private fun syncAvatarToRingingSlot() {
        // The offset is measured from the view's vertical centre: height 2000 and slot centre 700
        // give a translation of -300.
        val waiting = waitingParticipantsView ?: return
        // Skips the work before layout, while the height is still zero.
        if (height <= 0) return
        val slotCenterY = waiting.avatarSlotCenterYIn(this)
        avatarImage.translationY = slotCenterY - height / 2f
        nameLabel.translationY = avatarImage.translationY
    }

    private fun startRingingPulse() {
        ringPulseAnimator?.cancel()
        val animator = ObjectAnimator.ofPropertyValuesHolder(
            avatarImage,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f),
        )
        // 900 ms each way with REVERSE, so one full 1 to 1.05 to 1 pulse takes 1.8 s.
        animator.duration = 900
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.REVERSE
        animator.start()
        ringPulseAnimator = animator
    }

    /**
     * Hides the audio waiting surface and backdrop and shows the engine view. It then stacks a
     * calling overlay at index 1, already set to the current camera state.
     */
    private fun enterVideoCallingMode() {
        avatarImage.visibility = View.GONE
        nameLabel.visibility = View.GONE
        statusLabel.visibility = View.GONE
        backdropImage.visibility = View.GONE
        callCoreView.visibility = View.VISIBLE
        val overlay = VideoCallingOverlay(context)
        addView(
            overlay,
            1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        overlay.reload()
        overlay.setCameraOff(DeviceStore.shared().deviceState.cameraStatus.value != DeviceStatus.ON)
        videoCallingOverlay = overlay
    }

    /**
     * Guarded by the flag, so it runs at most once per view. It switches to the grid template over
     * a more strongly blurred default backdrop, binds the grid callback, lays out the transcript
     * and loads all avatars, which may then replace the backdrop.
     */
    internal fun enterMultiMode() {
        if (didEnterMultiMode) return
        didEnterMultiMode = true
        // Runs with didEnterMultiMode already true, so it takes the blurred path even if the call
        // started as single audio.
        blurBackdrop(defaultAvatarBitmap(), MULTI_BACKDROP_BLUR_RADIUS)
        backdropImage.visibility = View.VISIBLE
        callCoreView.setBackgroundColor(Color.TRANSPARENT)
        avatarImage.visibility = View.GONE
        nameLabel.visibility = View.GONE
        statusLabel.visibility = View.GONE
        callCoreView.visibility = View.VISIBLE
        callCoreView.setLayoutTemplate(CallLayoutTemplate.Grid)
        bindGridLayout()
        applyTranscriptConstraints()
        refreshTranscriptLayoutMode()
        loadAllParticipantAvatars()
    }

    // MARK: - Participants

    private var lastParticipantStatuses: Map<String, CallParticipantStatus> = emptyMap()
    private val logger = CallKitLogger.getLogger("CallView")

    // Toasts remote members that joined or left since the last update.
    internal fun diffParticipantChanges(currentPairs: List<Pair<String, CallParticipantStatus>>) {
        val selfId = CallStore.shared.observerState.selfInfo.value.id
        val current = currentPairs.filter { it.first != selfId }.toMap()
        val old = lastParticipantStatuses
        // The baseline is updated before the early returns, so each emission is diffed against the
        // one just before it.
        lastParticipantStatuses = current

        if (old.isEmpty()) return

        if (CallStore.shared.observerState.activeCall.value.callId.isEmpty()) return

        if (!isMulti() && !didEnterMultiMode) return

        for ((userID, status) in current) {
            if (status == CallParticipantStatus.Accept && old[userID] != CallParticipantStatus.Accept) {
                showMemberToast(R.string.tuicallkit_call_member_joined, userID)
            }
        }

        for ((userID, status) in old) {
            if (current[userID] == null && status == CallParticipantStatus.Accept) {
                showMemberToast(R.string.tuicallkit_call_member_left, userID)
            }
        }
    }

    private fun showMemberToast(@StringRes stringRes: Int, userID: String) {
        CallKitContactLoader.load(listOf(userID)) { _, nickname, _, _ ->
            val name = nickname?.ifEmpty { userID } ?: userID
            Toast.makeText(context, context.getString(stringRes, name), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Gathers ids from participants, invitees, the inviter and self, skipping duplicates and empty
     * ids, and hands the resolved avatar paths to the engine view. The backdrop comes from the
     * login user's avatar URL if one is set, and from self's cached avatar file otherwise.
     */
    private fun loadAllParticipantAvatars() {
        val store = CallStore.shared
        // Prefers the logged-in user id and falls back to the call's self id when that id is null
        // or empty.
        val selfId = LoginStore.shared.loginState.loginUserInfo.value?.userID
            ?.ifEmpty { store.observerState.selfInfo.value.id }
            ?: store.observerState.selfInfo.value.id
        val participantIds = store.observerState.allParticipants.value.map { it.id }.toMutableList()
        val activeCall = store.observerState.activeCall.value
        (activeCall.inviteeIds + listOf(activeCall.inviterId, selfId)).forEach { id ->
            if (id.isNotEmpty() && id !in participantIds) participantIds.add(id)
        }
        if (participantIds.isEmpty()) return

        CallKitContactLoader.loadAvatarPaths(participantIds) { avatarMap ->
            callCoreView.setParticipantAvatars(avatarMap)

            val loginAvatarUrl = LoginStore.shared.loginState.loginUserInfo.value?.avatarURL
            if (!loginAvatarUrl.isNullOrEmpty()) {
                CallKitContactLoader.loadAvatarBitmap(loginAvatarUrl) { bitmap ->
                    if (bitmap != null) applyMultiBackdrop(bitmap)
                }
            } else {
                // Fall back to the locally cached avatar file of the current user.
                val selfPath = avatarMap[selfId]
                if (!selfPath.isNullOrEmpty()) {
                    // decodeFile gives null for an unreadable file, and the current backdrop then
                    // stays.
                    val bitmap = BitmapFactory.decodeFile(selfPath)
                    if (bitmap != null) applyMultiBackdrop(bitmap)
                }
            }
        }
    }

    /** Blurs the given avatar into the multi-call backdrop; ignored outside multi mode. */
    internal fun applyMultiBackdrop(bitmap: Bitmap) {
        if (!didEnterMultiMode) return
        blurBackdrop(bitmap, radius = MULTI_BACKDROP_BLUR_RADIUS)
    }

    // Peer is the first participant other than self, else the first invitee.
    private fun loadPeerProfile() {
        // Shows the raw peer id until a nickname arrives. The engine view gets an avatar path only
        // when the profile has a non-empty avatar URL. Once multi mode has started the bitmap is
        // ignored; video calls show it only while ringing, and only non-video calls use it for the
        // backdrop.
        val store = CallStore.shared
        val selfId = store.observerState.selfInfo.value.id
        val participants = store.observerState.allParticipants.value
        val peerId = participants.firstOrNull { it.id != selfId }?.id
            ?: store.observerState.activeCall.value.inviteeIds.firstOrNull()
            ?: return
        nameLabel.text = peerId

        CallKitContactLoader.load(listOf(peerId)) { _, nickname, avatarUrl, bitmap ->
            nickname?.takeIf { it.isNotEmpty() }?.let { nameLabel.text = it }
            if (avatarUrl?.isNotEmpty() == true) {
                CallKitContactLoader.loadAvatarPaths(listOf(peerId)) { avatarMap ->
                    val path = avatarMap[peerId]
                    if (!path.isNullOrEmpty()) {
                        callCoreView.setParticipantAvatars(mapOf(peerId to path))
                    }
                }
            }
            if (bitmap != null && !didEnterMultiMode) {
                avatarImage.setImageBitmap(bitmap)
                // Video calls show the avatar only while ringing.
                avatarImage.visibility = if (isVideo() && !isIncomingRinging()) View.GONE else View.VISIBLE
                if (!isVideo()) blurBackdrop(bitmap)
            }
        }
    }

    // MARK: - Backdrop blur

    /**
     * Sets the backdrop from [source]: a dimmed, unblurred image for single
     * audio calls, otherwise a blurred image with the given radius in dp.
     */
    private fun blurBackdrop(source: Bitmap?, radius: Int = DEFAULT_BACKDROP_BLUR_RADIUS) {
        if (source == null) return

        // Cancels a pending pre-API-31 scaling job; the API 31+ path relies only on the token.
        blurJob?.cancel()

        // Token blocks out-of-order applies of older requests.
        val token = ++backdropToken

        // Single audio call: dark background, avatar at ~10% alpha, no blur.
        if (!isVideo() && !isMulti() && !didEnterMultiMode) {
            backdropImage.setBackgroundColor(0xFF2D2D2D.toInt())
            backdropImage.imageAlpha = 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                backdropImage.setRenderEffect(null)
            }
            backdropImage.setImageBitmap(source)
            return
        }

        backdropImage.setBackgroundColor(Color.TRANSPARENT)
        backdropImage.imageAlpha = 255 // undo the audio-call alpha
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+: blur with a RenderEffect on the next frame.
            blurJob = null
            backdropImage.post {
                if (backdropToken != token) return@post
                backdropImage.setImageBitmap(source)
                // The dp radius is converted to pixels: the default 26 at density 3 becomes a
                // 78-px blur.
                backdropImage.setRenderEffect(
                    RenderEffect.createBlurEffect(
                        dp(radius, context).toFloat(),
                        dp(radius, context).toFloat(),
                        Shader.TileMode.CLAMP,
                    ),
                )
            }
            return
        }

        // On older APIs the work is done at quarter-screen size. Example: a 1080×2400 screen with
        // radius 26 gives an approximate radius of 6 and a 270×600 target, shrunk to 45×100 and
        // then filtered back up.
        val targetW = (resources.displayMetrics.widthPixels / 4).coerceAtLeast(1)
        val targetH = (resources.displayMetrics.heightPixels / 4).coerceAtLeast(1)
        val approxRadius = (radius / 4).coerceAtLeast(1)
        // Scaling runs off the main thread in a scope that is not tied to the view, so it is
        // stopped only through blurJob.
        blurJob = CoroutineScope(Dispatchers.Default).launch {
            // Approximate blur: shrink by the radius, then scale back up with filtering.
            val small = Bitmap.createScaledBitmap(
                source,
                (targetW / approxRadius).coerceAtLeast(1),
                (targetH / approxRadius).coerceAtLeast(1),
                true,
            )
            val blurred = Bitmap.createScaledBitmap(small, targetW, targetH, true)
            withContext(Dispatchers.Main) {
                // A newer request started in the meantime, so this result is dropped.
                if (backdropToken != token) return@withContext
                backdropImage.setImageBitmap(blurred)
            }
        }
    }

    /**
     * Draws the default drawable at its intrinsic size; a drawable that has no intrinsic size
     * yields a 1×1 bitmap.
     */
    private fun defaultAvatarBitmap(): Bitmap? {
        val drawable = defaultAvatarDrawable() ?: return null
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun defaultAvatarDrawable(): Drawable? =
        ContextCompat.getDrawable(context, io.trtc.tuikit.atomicx.R.drawable.xltx_blue_mark)

    /**
     * Rounds the view's outline using a dp radius converted with the current density; for example,
     * 8dp at density 3 is 24 px.
     */
    private class RoundedOutlineProvider(private val radiusDp: Float) : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            val r = radiusDp * view.resources.displayMetrics.density
            outline.setRoundRect(0, 0, view.width, view.height, r)
        }
    }

    /**
     * Vertical dark gradient over the preview, darkest at the bottom; the shader is rebuilt on
     * each draw so it follows the current height.
     */
    private class PreviewShadeView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(canvas: Canvas) {
            paint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(0x6B000000, 0x2E000000, 0xCC000000.toInt()),
                floatArrayOf(0f, 0.42f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }

    private companion object {
        /**
         * Avatar size in dp for single audio calls, both while ringing and after connection.
         */
        const val VOICE_AVATAR_SIZE_DP = 110
        /**
         * Upward shift of avatar and name from their laid-out centre, used in init and in the
         * connected single-audio layout.
         */
        const val AVATAR_CENTER_OFFSET_DP = 100
        const val AVATAR_CORNER_RADIUS_DP = 8f

        // Backdrop blur radii in dp for single and multi-party calls.
        const val DEFAULT_BACKDROP_BLUR_RADIUS = 26
        const val MULTI_BACKDROP_BLUR_RADIUS = 30
    }
}
