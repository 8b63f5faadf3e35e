/*
 * Builds a floating call window with a full-size container and a small, draggable corner container
 * for the local and remote CallParticipantView. It also holds a background image, an avatar and a
 * name, which show when video is not displayed. On each attach it rebuilds the participant views
 * from the current CallStore state, lays out the containers by media type and local status, and
 * loads the background. It then launches coroutines that re-run parts of that layout as self
 * status, camera status and participant names change, and detach cancels them and drops the
 * participant views. Which user fills the big container depends on local status and on
 * isViewReversed, which a tap on the small container toggles.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call.float_

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.impl.extension.ImageLoader
import io.trtc.tuikit.atomicxcore.impl.view.call.AtomicAvatarView
import io.trtc.tuikit.atomicxcore.impl.view.call.CallBackgroundBlur
import io.trtc.tuikit.atomicxcore.impl.view.call.CallParticipantView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Floating window root view for call scenarios.
 *
 * Manages a large-screen video container, a small-screen video container, and
 * a background view (avatar + blur when camera is off). The dragged position of the
 * small-screen view is kept for the lifetime of this view.
 */
class CallFloatView(context: Context) : ConstraintLayout(context) {

  // MARK: - Fields

  private val context: Context = context.applicationContext
  /**
   * Read once at construction and never updated; it only decides which way horizontal drags move
   * the small container.
   */
  private val isRTL: Boolean = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

  /**
   * Created by setParticipantViews on every attach and set back to null on detach, so every use
   * goes through a safe call.
   */
  private var localVideoView: CallParticipantView? = null

  /**
   * Its participantId is the user whose name, avatar and blurred background are shown;
   * setBackground and updateUserInfoView skip their avatar work when it is null or empty.
   */
  private var remoteVideoView: CallParticipantView? = null

  // Position of the small view, updated while dragging — converted from DP to px in init.
  private var smallViewTopMargin: Int = 0
  /**
   * Neither margin is reset on detach, so a re-attached window places the small container where it
   * was last dropped; createSmallVideoLayoutParams reads both each time it builds params.
   */
  private var smallViewMarginEnd: Int = 0

  // When true, local video appears in the large container and remote in the small container.
  private var isViewReversed = false

  /**
   * Every lateinit view here is assigned in initView, which init runs before any other method can
   * be called.
   */
  private lateinit var remoteVideoContainer: FrameLayout
  private lateinit var localVideoContainer: FrameLayout
  private lateinit var imageBackground: ImageView
  private lateinit var imageAvatar: AtomicAvatarView
  private lateinit var textUserName: TextView

  /**
   * Parent of the three state collectors; cancelling this one job on detach stops all of them.
   */
  private var subscribeStateJob: Job? = null
  /**
   * Kept so that participant views created on a later attach still receive an avatar map passed
   * earlier to setParticipantsAvatar.
   */
  private var avatarPath: Map<String, String> = emptyMap()

  // MARK: - Initialization

  init {
    // The margins must be converted before initView runs, because createSmallVideoLayoutParams
    // reads them there.
    smallViewTopMargin = dip2px(SMALL_VIEW_MARGIN_TOP_DP)
    smallViewMarginEnd = dip2px(SMALL_VIEW_MARGIN_END_DP)
    initView()
  }

  // MARK: - Setup

  /** Configures and adds all child views. Called once from init. */
  private fun initView() {
    setBackgroundColor(Color.TRANSPARENT)

    // Both containers start hidden; updateStreamFrames decides their visibility once the call
    // state is known.
    localVideoContainer = FrameLayout(context).apply { visibility = GONE }
    addView(localVideoContainer, createBigVideoLayoutParams())

    remoteVideoContainer = FrameLayout(context).apply { visibility = GONE }
    addView(remoteVideoContainer, createSmallVideoLayoutParams())

    // Added after both video containers, so it draws above them whenever it is visible.
    imageBackground = ImageView(context).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      visibility = GONE
    }
    addView(imageBackground, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    // Guideline at 30 % height
    val guideline = Guideline(context).apply { id = generateViewId() }
    addView(guideline, LayoutParams(0, LayoutParams.WRAP_CONTENT).also {
      it.orientation = LayoutParams.HORIZONTAL
    })
    // The avatar's top is pinned to this guideline and the name sits under the avatar, so both
    // move with the window height.
    guideline.setGuidelinePercent(LARGE_AVATAR_WIDTH_RATIO)

    // At density 3.0, 100 dp becomes 100 * 3 + 0.5 = 300.5, truncated to 300 px.
    val avatarSize = dip2px(100f)
    val radius = dip2px(AVATAR_ROUND_DP)
    imageAvatar = AtomicAvatarView(context).apply {
      id = generateViewId()
      visibility = GONE
      setRound(radius.toFloat())
    }
    addView(imageAvatar, LayoutParams(avatarSize, avatarSize).also {
      it.bottomMargin = radius
      it.topToTop = guideline.id
      it.startToStart = LayoutParams.PARENT_ID
      it.endToEnd = LayoutParams.PARENT_ID
    })

    textUserName = TextView(context).apply {
      visibility = GONE
      ellipsize = TextUtils.TruncateAt.END
      maxLines = 1
      setTextColor(COLOR_WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
    }
    addView(textUserName, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
      it.topToBottom = imageAvatar.id
      it.startToStart = LayoutParams.PARENT_ID
      it.endToEnd = LayoutParams.PARENT_ID
    })
  }

  // MARK: - Layout Params Factory

  /** Returns layout params for the large (full-screen) container. */
  private fun createBigVideoLayoutParams() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

  /** Returns layout params for the small (corner) container, positioned at the saved scroll offset. */
  private fun createSmallVideoLayoutParams(): LayoutParams {
    // At density 3.0 this gives a 360 x 540 px container, offset from the top-end corner by the
    // saved margins.
    return LayoutParams(dip2px(SMALL_VIEW_WIDTH_DP), dip2px(SMALL_VIEW_HEIGHT_DP)).also {
      it.topMargin = smallViewTopMargin
      it.marginEnd = smallViewMarginEnd
      it.topToTop = LayoutParams.PARENT_ID
      it.endToEnd = LayoutParams.PARENT_ID
    }
  }

  // MARK: - Gesture Handling

  /** Installs a drag gesture on the small video [view] so the user can reposition it. */
  private fun initGestureListener(view: FrameLayout) {
    val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
      override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // In RTL the direction is mirrored so dragging "right" moves the view left.
        val deltaX = if (isRTL) e2.x - (e1?.x ?: 0f) else (e1?.x ?: 0f) - e2.x
        val lp = view.layoutParams as LayoutParams
        val newMarginEnd = (lp.marginEnd + deltaX).toInt()
        val newTopMargin = (e2.y - (e1?.y ?: 0f) + lp.topMargin).toInt()
        // A move that would push any edge outside the parent is dropped as a whole rather than
        // clamped; with a 1080 px parent and a 360 px view, marginEnd must stay in 0..720.
        if (newMarginEnd in 0..(this@CallFloatView.width - view.width) &&
          newTopMargin in 0..(this@CallFloatView.height - view.height)) {
          // The fields are saved as well as the params because updateStreamFrames later rebuilds
          // the params from these fields.
          smallViewMarginEnd = newMarginEnd
          smallViewTopMargin = newTopMargin
          lp.marginEnd = newMarginEnd
          lp.topMargin = newTopMargin
          view.layoutParams = lp
        }
        return true
      }

      override fun onSingleTapUp(e: MotionEvent): Boolean {
        view.performClick()  // ensures setOnClickListener is not shadowed by the consumed touch
        return false
      }

      // Claiming the down event makes GestureDetector deliver the later scroll and tap callbacks
      // of the same gesture.
      override fun onDown(e: MotionEvent) = true
    })
    view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
  }

  /** Removes the drag gesture and click listener from a video [view]. */
  private fun clearGestureListener(view: FrameLayout) {
    // Applied to the big container and to both containers before acceptance, so a container moved
    // from small to big loses both dragging and tap-to-swap.
    view.setOnTouchListener(null)
    view.setOnClickListener(null)
    view.isClickable = false
  }

  // MARK: - State Observation

  /** Observes camera on/off status and shows/hides the background accordingly. */
  private suspend fun observeCameraStatus() {
    // Runs on the main dispatcher started in onAttachedToWindow. Before acceptance the background
    // follows the camera: OFF shows it, and any other status hides it.
    DeviceStore.shared().deviceState.cameraStatus.collect { status ->
      val selfStatus = CallStore.shared.observerState.selfInfo.value.status
      // Leave the background alone once the local user has accepted.
      if (selfStatus == CallParticipantStatus.Accept) return@collect
      imageBackground.visibility = if (status == DeviceStatus.OFF) VISIBLE else GONE
    }
  }

  /** Observes participant list changes and updates the remote user's display name. */
  private suspend fun observeParticipantInfo() {
    // Only the entry whose id matches the remote view's participantId changes the name; if several
    // match, the last one wins.
    CallStore.shared.observerState.allParticipants.collect { participants ->
      participants.forEach { participant ->
        if (participant.id == remoteVideoView?.getParticipantId()) {
          textUserName.text = participant.name
        }
      }
    }
  }

  /**
   * Observes local participant info.
   * Once the local user accepts, switches to video-mode layout and renders video streams.
   */
  private suspend fun observeSelfInfo() {
    // The hidden-remote-container check makes this switch run once: after updateStreamFrames runs
    // with Accept the remote container is visible, so later selfInfo emissions skip it.
    CallStore.shared.observerState.selfInfo.collect { selfInfo ->
      // Audio calls don't use the video layout.
      if (CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Audio) return@collect
      if (selfInfo.status == CallParticipantStatus.Accept && remoteVideoContainer.visibility == GONE) {
        updateUserInfoView(false)
        updateStreamFrames()
        imageBackground.visibility = GONE
      }
    }
  }

  // MARK: - Avatar / Blur Background

  /** Fetches the remote user's avatar and applies a blurred background, or a color filter on failure. */
  private fun setBackground() {
    val callState = CallStore.shared.observerState
    val selfStatus = callState.selfInfo.value.status
    val isCameraOff = DeviceStore.shared().deviceState.cameraStatus.value == DeviceStatus.OFF
    val isVideoCall = callState.activeCall.value.mediaType == CallMediaType.Video

    if (isVideoCall) {
      // In a video call the background shows only while waiting with the camera off, and video
      // covers every other case. In an audio call it always shows behind the avatar and name.
      imageBackground.visibility = if (selfStatus == CallParticipantStatus.Waiting && isCameraOff) VISIBLE else GONE
    } else {
      imageBackground.visibility = VISIBLE
    }

    val remoteId = remoteVideoView?.getParticipantId()
    // Without a remote id nothing is fetched, but the visibility chosen above still applies.
    if (remoteId.isNullOrEmpty()) return

    // The lookup is asynchronous, and the result is drawn into imageBackground whether or not it
    // is visible when the callback arrives.
    V2TIMManager.getInstance().getUsersInfo(listOf(remoteId), object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
      override fun onSuccess(v2TIMUserFullInfo: List<V2TIMUserFullInfo>?) {
        // A null or empty result list and a null or empty faceUrl both lead to the blurred default
        // avatar image.
        val avatarUrl = if (!v2TIMUserFullInfo.isNullOrEmpty()) {
          v2TIMUserFullInfo[0].faceUrl
        } else {
          ""
        }
        if (avatarUrl.isNullOrEmpty()) {
          // No avatar URL available — blur the default avatar image
          CallBackgroundBlur.loadBackgroundWithBlur(imageBackground, CallCoreView.defaultAvatarImage)
        } else {
          ImageLoader.shared.load(avatarUrl, imageBackground) { path ->
            CallBackgroundBlur.loadBackgroundWithBlur(imageBackground, path)
          }
        }
      }

      override fun onError(code: Int, desc: String?) {
        // On failure only a colour filter is applied and no image is loaded.
        imageBackground.setColorFilter(COLOR_BLUR_MASK)
      }
    })
  }

  // MARK: - Container / Participant Setup

  /**
   * Sets up the correct container layout based on the call media type.
   *
   * Audio → hides both video containers and shows the user info view.
   * Video → delegates waiting/accepted state handling.
   */
  private fun setParticipantViewContainerByMediaType() {
    val callState = CallStore.shared.observerState
    // Media types other than Audio and Video leave the containers and info view untouched.
    when (callState.activeCall.value.mediaType) {
      CallMediaType.Audio -> {
        updateUserInfoView(true)
        localVideoContainer.visibility = GONE
        remoteVideoContainer.visibility = GONE
      }

      CallMediaType.Video -> {
        val selfStatus = callState.selfInfo.value.status
        when (selfStatus) {
          // For video, updateUserInfoView(true) while waiting still hides the avatar and name
          // through its shouldHide rule; any status other than Waiting or Accept leaves the info
          // view as it is.
          CallParticipantStatus.Waiting -> updateUserInfoView(true)
          CallParticipantStatus.Accept -> updateUserInfoView(false)
          else -> {}
        }
        updateStreamFrames()
      }

      else -> {}
    }
  }

  /** Creates CallParticipantView instances for the local user and the other participant. */
  private fun setParticipantViews() {
    val callState = CallStore.shared.observerState
    val selfUserId = callState.selfInfo.value.id
    val callInfo = callState.activeCall.value
    // Fallback example: if no other participant is listed and the local user is the first invitee,
    // or there are no invitees, the inviter is used; if the local user is the inviter, the first
    // invitee is used.
    val firstInviteeId = callInfo.inviteeIds.firstOrNull()
    // The user who is NOT the local user; falls back to the inviter when no other invitee is known.
    val otherParticipantId = callState.allParticipants.value.firstOrNull { it.id != selfUserId }?.id
      ?: if (selfUserId == firstInviteeId || firstInviteeId == null) callInfo.inviterId else firstInviteeId

    // Both views are created for audio calls too but are only put into containers for video; in
    // audio, remoteVideoView still supplies the id for name, avatar and background.
    localVideoView = CallParticipantView(context, selfUserId).apply { setParticipantsAvatar(avatarPath) }
    remoteVideoView = CallParticipantView(context, otherParticipantId).apply { setParticipantsAvatar(avatarPath) }

    if (callInfo.mediaType == CallMediaType.Video) {
      localVideoContainer.addView(localVideoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      remoteVideoContainer.addView(remoteVideoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
  }

  // MARK: - Stream Layout

  /** Toggles the big/small container layout between local and remote video. */
  private fun switchVideoContainer() {
    // Swapping only happens after acceptance; before that the local preview always fills the big
    // container.
    if (CallStore.shared.observerState.selfInfo.value.status != CallParticipantStatus.Accept) return
    isViewReversed = !isViewReversed
    updateStreamFrames()
  }

  /**
   * Sizes the participant avatars: the view in the big container gets the large size,
   * the one in the small container the small size.
   *
   * @param participantViewIsBig When true the local video occupies the big container.
   */
  private fun updateParticipantAvatarLayoutParams(participantViewIsBig: Boolean) {
    // Use real width when available, fall back to display metric for initial pre-layout call
    val parentWidthPx = if (width > 0) width else resources.displayMetrics.widthPixels
    // With a 1080 px width the big-side avatar is 1080 * 0.3 + 0.5 = 324.5, giving 324 px; the
    // small side is 120 * 0.64 = 76.8 dp, which is 230 px at density 3.0.
    val fullSize = (parentWidthPx * LARGE_AVATAR_WIDTH_RATIO + 0.5f).toInt()
    val smallWidth = dip2px(SMALL_VIEW_WIDTH_DP * SMALL_AVATAR_WIDTH_RATIO)
    val localWidth = if (participantViewIsBig) fullSize else smallWidth
    val remoteWidth = if (participantViewIsBig) smallWidth else fullSize

    // Each avatar is square with a corner radius of half its side, so it renders as a circle.
    localVideoView?.setParticipantsAvatarLayoutParams(true, localWidth, localWidth, localWidth / 2f)
    remoteVideoView?.setParticipantsAvatarLayoutParams(true, remoteWidth, remoteWidth, remoteWidth / 2f)
  }

  /** Arranges the video containers based on the current call state. */
  private fun updateStreamFrames() {
    val callState = CallStore.shared.observerState
    val selfStatus = callState.selfInfo.value.status
    val isVideoCall = callState.activeCall.value.mediaType == CallMediaType.Video

    // In audio calls or with status None, both containers are hidden and both lose their gestures.
    if (!isVideoCall || selfStatus == CallParticipantStatus.None) {
      localVideoContainer.visibility = GONE
      remoteVideoContainer.visibility = GONE
      clearGestureListener(localVideoContainer)
      clearGestureListener(remoteVideoContainer)
      return
    }

    // Determine which view occupies the large frame.
    val participantViewIsBig = selfStatus == CallParticipantStatus.Waiting || isViewReversed
    val bigContainer = if (participantViewIsBig) localVideoContainer else remoteVideoContainer
    val smallContainer = if (participantViewIsBig) remoteVideoContainer else localVideoContainer

    updateParticipantAvatarLayoutParams(participantViewIsBig)
    // Building fresh params each time clears any drag margins from the container that becomes big
    // and applies the saved margins to the one that becomes small.
    bigContainer.layoutParams = createBigVideoLayoutParams()
    smallContainer.layoutParams = createSmallVideoLayoutParams()

    localVideoContainer.visibility = VISIBLE
    // While waiting only the local preview is shown; the remote container appears once the local
    // user has accepted.
    remoteVideoContainer.visibility =
      if (selfStatus == CallParticipantStatus.Accept) VISIBLE else GONE

    clearGestureListener(bigContainer)
    if (selfStatus == CallParticipantStatus.Accept) {
      // Moving the small container to the end of the child list draws it above the big container,
      // the background and the info views, whichever container it is after a swap.
      smallContainer.bringToFront()
      smallContainer.setOnClickListener { switchVideoContainer() }
      initGestureListener(smallContainer)
    } else {
      clearGestureListener(smallContainer)
    }
  }

  /** Shows or hides the user info view (avatar + name) over the background. */
  private fun updateUserInfoView(visible: Boolean) {
    val visibility = if (visible) VISIBLE else GONE
    // Hide user info while a video call is still waiting to be accepted.
    val shouldHide = visible &&
      CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video &&
      CallStore.shared.observerState.selfInfo.value.status == CallParticipantStatus.Waiting
    imageAvatar.visibility = if (shouldHide) GONE else visibility
    textUserName.visibility = if (shouldHide) GONE else visibility
    val remoteId = remoteVideoView?.getParticipantId()
    // setUser runs only when the info view is actually shown and a remote id exists.
    if (visible && !shouldHide && !remoteId.isNullOrEmpty()) {
      imageAvatar.setUser(remoteId)
    }
  }

  // MARK: - View Lifecycle

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Order matters: the participant views must exist before the layout and background steps read
    // remoteVideoView's participantId.
    setParticipantViews()
    setParticipantViewContainerByMediaType()
    setBackground()
    // supervisorScope keeps a failure in one collector from cancelling the other two.
    subscribeStateJob = CoroutineScope(Dispatchers.Main).launch {
      supervisorScope {
        launch { observeSelfInfo() }
        launch { observeCameraStatus() }
        launch { observeParticipantInfo() }
      }
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    subscribeStateJob?.cancel()
    subscribeStateJob = null
    // Removing the participant views and dropping their references lets the next attach build new
    // ones; isViewReversed is reset so that attach starts with the default arrangement.
    localVideoContainer.removeAllViews()
    remoteVideoContainer.removeAllViews()
    localVideoView = null
    remoteVideoView = null
    isViewReversed = false
  }

  /**
   * Fires when this view's dimensions change (e.g. orientation rotation swaps width/height).
   * Re-applies the avatar sizes now that [width] reflects the new size.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Only width feeds the avatar sizes, so a change in height alone, or a zero width, is ignored.
    if (w == oldw || w <= 0) return
    val selfStatus = CallStore.shared.observerState.selfInfo.value.status
    val isVideoCall = CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video
    if (!isVideoCall || selfStatus == CallParticipantStatus.None) return
    // Uses the same big/small rule as updateStreamFrames so the avatar sizes match the current
    // arrangement.
    val participantViewIsBig = selfStatus == CallParticipantStatus.Waiting || isViewReversed
    updateParticipantAvatarLayoutParams(participantViewIsBig)
  }

  // MARK: - Public API

  /** Stores the avatar path map and forwards it to both participant views. */
  fun setParticipantsAvatar(avatars: Map<String, String>) {
    // Stored before forwarding because both views are null before attach; the map then reaches
    // them when setParticipantViews creates them.
    avatarPath = avatars
    remoteVideoView?.setParticipantsAvatar(avatars)
    localVideoView?.setParticipantsAvatar(avatars)
    // Re-runs the background visibility and the avatar lookup for the current remote user.
    setBackground()
    // Refresh the info view visibility after the new avatar paths are available.
    val selfStatus = CallStore.shared.observerState.selfInfo.value.status
    val isAudioCall = CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Audio
    // Video calls after acceptance and any other status leave the info view as it is.
    when {
      selfStatus == CallParticipantStatus.Waiting -> updateUserInfoView(true)

      selfStatus == CallParticipantStatus.Accept && isAudioCall -> updateUserInfoView(true)
    }
  }

  // MARK: - Helpers

  /** Converts a dp value to pixels using the application display density. */
  private fun dip2px(dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    // Adding 0.5 before truncating rounds positive values to the nearest pixel.
    return (dpValue * scale + 0.5f).toInt()
  }

  companion object {
    // Small-view dimensions (dp)
    private const val SMALL_VIEW_HEIGHT_DP = 180f
    private const val SMALL_VIEW_WIDTH_DP = 120f
    // Initial scroll margins (dp)
    private const val SMALL_VIEW_MARGIN_TOP_DP = 100f
    private const val SMALL_VIEW_MARGIN_END_DP = 20f
    // Avatar ratios
    private const val LARGE_AVATAR_WIDTH_RATIO = 0.3f   // also the guideline position (30 % height)
    private const val SMALL_AVATAR_WIDTH_RATIO = 0.64f  // relative to the small view width
    // Avatar rounded corner radius in dp
    private const val AVATAR_ROUND_DP = 12f
    private const val TEXT_SIZE_SP = 18f
    // Colors
    private const val COLOR_WHITE = -0x1
    private const val COLOR_BLUR_MASK = -0x7fddd9d2
  }
}
