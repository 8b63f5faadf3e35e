/*
 * Shows one call participant inside a FrameLayout: a video surface, a blurred background, an
 * avatar, a waiting animation, the name, a volume icon and a network icon. When attached, the view
 * binds its video surface to the engine through a native pointer. For the logged-in user it
 * publishes that pointer as the local view; for anyone else it calls startRemoteView. It then
 * launches coroutines that collect CallStore and DeviceStore flows and re-run its update
 * functions, with updateVideoView deciding whether video or the avatar and background are shown.
 * The grid-cell flag changes which overlays appear, and detaching cancels the collectors,
 * invalidates background loads and releases the pointer.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Movie
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantInfo
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.api.view.VolumeLevel
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.extension.GifDrawable
import io.trtc.tuikit.atomicxcore.impl.extension.ImageLoader
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Shared by every participant view in the process. It holds the pointer string of the view most
 * recently bound as the local video view, or an empty string when none is bound. The engine's
 * getLocalView query reads it at the moment the query is made.
 */
internal var callLocalViewPointer: String = ""

/**
 * participantId is fixed at construction. Whether the tile shows the logged-in user is decided
 * again at each check by comparing it with the id in selfInfo.
 */
internal class CallParticipantView(
    context: Context,
    participantId: String
) : FrameLayout(context) {

    // Bumped on every background request so that late async results are ignored
    internal var backgroundRequestToken: Int = 0
    /**
     * This is the last speaker volume reported for this participant, or 0 if the participant is
     * missing from the map. It is reused to redraw the icon when the microphone state or icon map
     * changes.
     */
    private var currentVolume: Int = 0
    private lateinit var imageAudioInput: ImageView
    private var imageAvatar: AtomicAvatarView? = null
    internal lateinit var imageBackground: ImageView
    private var imageLoading: ImageView? = null
    private lateinit var imageNetworkBad: ImageView
    private var isGridCell: Boolean = false
    private val logger: Log = Log.getCallLog("CallParticipantView")
    private val appContext: Context = context.applicationContext
    private val participant: CallParticipantInfo = CallParticipantInfo()
    private var isShowAvatar: Boolean = true
    private var waitingAnimationPath: String = ""
    private var subscribeStateJob: Job? = null
    private lateinit var textUserName: TextView
    private lateinit var videoView: TUIVideoView
    /**
     * A value of 0 means no native pointer exists. ensureVideoViewPointer creates one lazily, and
     * releaseVideoViewPointer frees it and sets it back to 0.
     */
    private var videoViewPointer: Long = 0
    private var volumeLevelIcons: Map<VolumeLevel, String> = emptyMap()
    private var networkQualityIcons: Map<NetworkQuality, String> = emptyMap()
    /**
     * Cached so that setGridCell and setNetworkQualityIcons can redraw without waiting for a new
     * emission.
     */
    private var currentNetworkQuality: NetworkQuality = NetworkQuality.UNKNOWN
    /**
     * This local file path comes from setParticipantsAvatar. When it is not empty, it takes
     * precedence over avatarURL for both the avatar and the background.
     */
    private var injectedAvatarPath: String = ""

    /**
     * Registers the handler again on every bind. The lambda reads callLocalViewPointer when it is
     * called, so whichever tile bound last is the one the engine receives.
     */
    private fun bindLocalVideoView() {
        val viewPointer = ensureVideoViewPointer()
        callLocalViewPointer = viewPointer.toString()
        // The engine queries the current local view pointer through this handler
        EngineBridge.setQueryHandler("CallModule.getLocalView") { _ ->
            """{"view":"${callLocalViewPointer}"}"""
        }
        logger.info("bindLocalView userId=${participant.id} viewPointer=$viewPointer")
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = appContext.resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel. For example, 13dp at density 1.5 gives 19.5 +
        // 0.5 = 20px.
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun ensureVideoViewPointer(): Long {
        if (videoViewPointer == 0L) {
            videoViewPointer = EngineBridge.nativeViewToPointer(videoView)
        }
        return videoViewPointer
    }

    /**
     * The thresholds are strict. A volume of 75 maps to High and 76 to Peak, while 25 maps to Low
     * and 26 to Medium.
     */
    private fun getVolumeLevel(volume: Int): VolumeLevel {
        return when {
            volume > VOLUME_LEVEL_PEAK -> VolumeLevel.Peak
            volume > VOLUME_LEVEL_HIGH -> VolumeLevel.High
            volume > VOLUME_LEVEL_MEDIUM -> VolumeLevel.Medium
            else -> VolumeLevel.Low
        }
    }

    /**
     * Children are stacked bottom to top in this order: background, video, avatar, loading
     * animation, name, volume icon, network icon. Every child starts out GONE, and the update
     * functions reveal them.
     */
    private fun initView() {
        logger.info("init view, participantId=${participant.id}")

        val container = ConstraintLayout(appContext)
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        imageBackground = ImageView(appContext).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            visibility = View.GONE
        }
        container.addView(
            imageBackground,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )

        videoView = TUIVideoView(appContext).apply {
            visibility = View.GONE
        }
        container.addView(
            videoView,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )

        imageAvatar = AtomicAvatarView(appContext).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            visibility = View.GONE
        }
        container.addView(
            imageAvatar,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        )

        imageLoading = ImageView(appContext).apply {
            visibility = View.GONE
        }
        val loadingSize = dip2px(LOADING_SIZE_DP)
        container.addView(
            imageLoading,
            ConstraintLayout.LayoutParams(loadingSize, loadingSize).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        )

        textUserName = TextView(appContext).apply {
            // Generated ids are needed because the volume icon is chained after the name, and the
            // network icon after the volume icon, through startToEnd.
            id = View.generateViewId()
            visibility = View.GONE
            setBackgroundColor(COLOR_TRANSPARENT)
            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            setTextColor(COLOR_WHITE)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
            setShadowLayer(dip2px(NAME_SHADOW_RADIUS_DP).toFloat(), 0f, dip2px(NAME_SHADOW_DY_DP).toFloat(), COLOR_NAME_SHADOW)
        }
        container.addView(
            textUserName,
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dip2px(MARGIN_START_DP)
                bottomMargin = dip2px(MARGIN_BOTTOM_DP)
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            }
        )

        imageAudioInput = ImageView(appContext).apply {
            id = View.generateViewId()
            visibility = View.GONE
        }
        val iconSize = dip2px(AUDIO_INPUT_SIZE_DP)
        container.addView(
            imageAudioInput,
            ConstraintLayout.LayoutParams(iconSize, iconSize).apply {
                marginStart = dip2px(ICON_GAP_DP)
                bottomMargin = dip2px(MARGIN_BOTTOM_DP)
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToEnd = textUserName.id
            }
        )

        imageNetworkBad = ImageView(appContext).apply {
            visibility = View.GONE
        }
        val networkIconSize = dip2px(24f)
        container.addView(
            imageNetworkBad,
            ConstraintLayout.LayoutParams(networkIconSize, networkIconSize).apply {
                marginStart = dip2px(4f)
                bottomMargin = dip2px(MARGIN_BOTTOM_DP)
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToEnd = imageAudioInput.id
            }
        )
    }

    internal fun isLoginUser(): Boolean {
        val selfUserId = CallStore.shared.observerState.selfInfo.value.id
        return selfUserId == participant.id
    }

    /**
     * For the logged-in user, the DeviceStore camera state decides and the participant status is
     * ignored. A remote participant also has to be Accept, so a remote user who is Waiting with
     * the camera on still shows no video.
     */
    private fun isVideoVisible(): Boolean {
        val isLoginUser = isLoginUser()
        val isCameraOpened = if (isLoginUser) {
            DeviceStore.shared().deviceState.cameraStatus.value == DeviceStatus.ON
        } else {
            participant.isCameraOpened
        }
        val status = participant.status
        val isStatusVisible = isLoginUser || status == CallParticipantStatus.Accept
        return isCameraOpened && isStatusVisible
    }

    /**
     * Requires an absolute path to an existing file. A .gif, matched case-insensitively, is played
     * as a Movie; if decoding fails or the duration is 0, it falls back to a static bitmap. Every
     * failure is logged and leaves the current image unchanged.
     */
    private fun loadLocalFileToImageView(imageView: ImageView?, imagePath: String) {
        if (imageView == null) {
            logger.error("ImageView is null")
            return
        }
        try {
            if (!imagePath.startsWith("/")) {
                logger.error("image path must be absolute path: $imagePath")
                return
            }
            val file = File(imagePath)
            if (!file.exists() || !file.isFile) {
                logger.error("image file not found: ${file.absolutePath}")
                return
            }
            if (imagePath.endsWith(".gif", true)) {
                val movie = FileInputStream(file).use(Movie::decodeStream)
                if (movie == null || movie.duration() <= 0) {
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap != null) imageView.setImageBitmap(bitmap)
                    return
                }
                imageView.setImageDrawable(GifDrawable(movie, imageView))
            } else {
                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                } else {
                    logger.error("Failed to decode bitmap from: ${file.absolutePath}")
                }
            }
        } catch (error: Exception) {
            logger.error("Error loading image from: $imagePath e=${error.message}")
        }
    }

    /**
     * The callback applies the blurred image only if the token still matches. Any later
     * updateBackground call or a detach bumps the token, which silently drops this result.
     */
    internal fun loadRemoteBackground(url: String, requestToken: Int) {
        ImageLoader.shared.load(url, imageBackground) { localPath ->
            if (requestToken == backgroundRequestToken) {
                CallBackgroundBlur.loadBackgroundWithBlur(imageBackground, localPath)
            }
        }
    }

    /**
     * Used only by the logged-in user's tile. Each camera change updates the video state and may
     * reopen the camera on this view.
     */
    internal suspend fun observeCameraStatus() {
        DeviceStore.shared().deviceState.cameraStatus.collect { cameraStatus ->
            participant.isCameraOpened = (cameraStatus == DeviceStatus.ON)
            updateVideoView()
            openLocalCameraIfNeeded()
        }
    }

    internal suspend fun observeMicrophoneStatus() {
        DeviceStore.shared().deviceState.microphoneStatus.collect { microphoneStatus ->
            participant.isMicrophoneOpened = (microphoneStatus == DeviceStatus.ON)
            updateAudioInputIcon(currentVolume)
        }
    }

    /**
     * A participant missing from the quality map is treated as UNKNOWN.
     */
    internal suspend fun observeNetworkQuality() {
        CallStore.shared.observerState.networkQualities.collect { networkQuality ->
            currentNetworkQuality = networkQuality[participant.id] ?: NetworkQuality.UNKNOWN
            updateNetworkQualityIcon(currentNetworkQuality)
        }
    }

    /**
     * Remote tiles look for their own id in every emission. If it is absent, the tile keeps its
     * last state.
     */
    internal suspend fun observeParticipants() {
        CallStore.shared.observerState.allParticipants.collect { participants ->
            for (info in participants) {
                if (info.id == participant.id) {
                    updateParticipantInfo(info)
                    refreshNameText()
                    updateVideoView()
                    updateAudioInputIcon(currentVolume)
                }
            }
        }
    }

    /**
     * The camera and microphone flags are not copied here because the DeviceStore collectors keep
     * them up to date for the local tile.
     */
    internal suspend fun observeSelfInfo() {
        CallStore.shared.observerState.selfInfo.collect { selfInfo ->
            participant.status = selfInfo.status
            participant.remark = selfInfo.remark
            participant.name = selfInfo.name
            participant.avatarURL = selfInfo.avatarURL
            refreshNameText()
            updateVideoView()
        }
    }

    internal suspend fun observeSpeakerVolumes() {
        CallStore.shared.observerState.speakerVolumes.collect { volumes ->
            currentVolume = volumes[participant.id] ?: 0
            updateAudioInputIcon(currentVolume)
        }
    }

    /**
     * The camera is opened only when this tile is the one currently published as the local view
     * and its pointer exists, so a stale local tile does not start the camera on its own surface.
     */
    private fun openLocalCameraIfNeeded() {
        val deviceState = DeviceStore.shared().deviceState
        val viewPointer = videoViewPointer
        if (!isLoginUser() || deviceState.cameraStatus.value != DeviceStatus.ON ||
            viewPointer == 0L || callLocalViewPointer != viewPointer.toString()
        ) {
            return
        }
        val params = mapOf(
            "isFront" to deviceState.isFrontCamera.value,
            "view" to viewPointer.toString()
        )
        EngineBridge.invoke("DeviceModule.openLocalCamera", params)
    }

    /**
     * Falls back to the user id when the name is empty. The remark field is not used for display.
     */
    private fun refreshNameText() {
        val name = participant.name
        textUserName.text = if (name.isEmpty()) participant.id else name
    }

    /**
     * supervisorScope keeps one failing collector from cancelling the others. Whether the tile is
     * local or remote is decided once here; the extra selfInfo collector runs for every tile
     * because name hiding depends on the local user's status.
     */
    private fun registerObserver() {
        subscribeStateJob = CoroutineScope(Dispatchers.Main).launch {
            supervisorScope {
                if (isLoginUser()) {
                    launch { observeSelfInfo() }
                    launch { observeCameraStatus() }
                    launch { observeMicrophoneStatus() }
                } else {
                    launch { observeParticipants() }
                }
                launch {
                    CallStore.shared.observerState.selfInfo.collect {
                        updateNameVisibility()
                    }
                }
                launch { observeSpeakerVolumes() }
                launch { observeNetworkQuality() }
            }
        }
    }

    private fun releaseVideoViewPointer() {
        val ptr = videoViewPointer
        if (ptr == 0L) return
        EngineBridge.nativeReleaseViewPointer(ptr)
        videoViewPointer = 0
    }

    /**
     * An empty self id aborts binding entirely, and the video view stays unbound until the next
     * attach. The local tile seeds its camera and microphone flags from DeviceStore before its
     * first render.
     */
    private fun setVideoView() {
        val selfUserId = CallStore.shared.observerState.selfInfo.value.id
        if (selfUserId.isEmpty()) {
            logger.error("Invalid login userId")
            return
        }
        if (selfUserId == participant.id) {
            bindLocalVideoView()
            participant.isCameraOpened = (DeviceStore.shared().deviceState.cameraStatus.value == DeviceStatus.ON)
            participant.isMicrophoneOpened = (DeviceStore.shared().deviceState.microphoneStatus.value == DeviceStatus.ON)
            logger.info("isCameraOpened = ${participant.isCameraOpened}")
            updateVideoView()
        } else {
            startRemoteView()
        }
    }

    /**
     * The pointer is created if needed and sent to the engine as a decimal string together with
     * the participant id.
     */
    private fun startRemoteView() {
        val viewPointer = ensureVideoViewPointer()
        logger.info("startRemoteView userId=${participant.id} viewPointer=$viewPointer")
        val params = mapOf(
            "userId" to participant.id,
            "view" to viewPointer.toString(),
            "streamType" to 0
        )
        EngineBridge.invoke("CallModule.startRemoteView", params)
    }

    /**
     * If no pointer was ever created, no stop request is sent.
     */
    private fun stopRemoteView() {
        if (videoViewPointer == 0L) return
        val params = mapOf(
            "userId" to participant.id,
            "streamType" to 0
        )
        EngineBridge.invoke("CallModule.stopRemoteView", params)
    }

    /**
     * Precedence is as follows. With the microphone off, the Mute icon is shown if one is
     * provided. With the microphone on and volume above 10, the matching level icon is shown, for
     * example High at 60. Otherwise the icon is hidden, and outside a grid cell it is always
     * hidden. The name width is then recomputed because the icon's visibility changes the space
     * available.
     */
    private fun updateAudioInputIcon(volume: Int) {
        if (!participant.isMicrophoneOpened) {
            volumeLevelIcons[VolumeLevel.Mute]?.let {
                loadLocalFileToImageView(imageAudioInput, it)
                imageAudioInput.visibility = View.VISIBLE
            } ?: run {
                imageAudioInput.visibility = View.GONE
            }
        } else if (volume > MIN_VOLUME) {
            val volumeLevel = getVolumeLevel(volume)
            val iconPath = volumeLevelIcons[volumeLevel]
            if (iconPath != null && iconPath.isNotEmpty()) {
                loadLocalFileToImageView(imageAudioInput, iconPath)
                imageAudioInput.visibility = View.VISIBLE
            } else {
                imageAudioInput.visibility = View.GONE
            }
        } else {
            imageAudioInput.visibility = View.GONE
        }
        if (!isGridCell) {
            imageAudioInput.visibility = View.GONE
        }
        updateNameMaxWidth()
    }

    /**
     * The token is bumped and pending loads are cancelled first, so earlier requests are
     * invalidated even when video becomes visible. The sources are tried in order: injected path,
     * avatarURL, the IM profile faceUrl, then the default avatar. An IM error only applies a tint.
     */
    private fun updateBackground() {
        backgroundRequestToken += 1
        val requestToken = backgroundRequestToken
        ImageLoader.shared.cancel(imageBackground)

        if (isVideoVisible()) {
            imageBackground.visibility = View.GONE
            return
        }

        imageBackground.visibility = View.VISIBLE

        if (injectedAvatarPath.isNotEmpty()) {
            CallBackgroundBlur.loadBackgroundWithBlur(imageBackground, injectedAvatarPath)
            return
        }

        if (participant.avatarURL.isNotEmpty()) {
            loadRemoteBackground(participant.avatarURL, requestToken)
            return
        }

        // Neither IM callback reloads anything if a newer request has already bumped the token.
        V2TIMManager.getInstance().getUsersInfo(
            listOf(participant.id),
            object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {

                override fun onSuccess(v2TIMUserFullInfoList: List<V2TIMUserFullInfo>?) {
                    if (requestToken != backgroundRequestToken) {
                        return
                    }
                    val faceUrl = v2TIMUserFullInfoList?.firstOrNull()?.faceUrl.orEmpty()
                    if (faceUrl.isEmpty()) {
                        CallBackgroundBlur.loadBackgroundWithBlur(imageBackground, CallCoreView.defaultAvatarImage)
                    } else {
                        loadRemoteBackground(faceUrl, requestToken)
                    }
                }

                override fun onError(code: Int, desc: String?) {
                    if (requestToken == backgroundRequestToken) {
                        imageBackground.setColorFilter(COLOR_BLUR_MASK)
                    }
                }
            }
        )
    }

    /**
     * The loading animation appears only in a grid cell, for a remote participant who is Waiting,
     * and only when an animation path has been set.
     */
    private fun updateLoadingView() {
        val shouldShow = isGridCell &&
            !isLoginUser() &&
            participant.status == CallParticipantStatus.Waiting &&
            waitingAnimationPath.isNotEmpty()
        if (shouldShow) {
            loadLocalFileToImageView(imageLoading, waitingAnimationPath)
        }
        imageLoading?.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * The guard covers calls made before initView has created both views. For example, a
     * 360px-wide tile at density 2 with the icon visible gives 360 - 32 - 36 = 292px.
     */
    private fun updateNameMaxWidth() {
        if (!::textUserName.isInitialized || !::imageAudioInput.isInitialized) {
            return
        }
        val audioIconWidth = if (imageAudioInput.visibility == View.VISIBLE)
            dip2px(AUDIO_INPUT_SIZE_DP + ICON_GAP_DP) else 0
        val availableWidth = width - dip2px(MARGIN_START_DP * 2) - audioIconWidth
        textUserName.maxWidth = availableWidth.coerceAtLeast(0)
    }

    /**
     * Has no effect outside grid cells. A remote participant who is Waiting never shows a name. In
     * an accepted video call with visible video, the name is hidden when the tile is narrower than
     * the screen width times the ratio; on a 1080px screen the threshold is 576px, so a 540px tile
     * hides its name.
     */
    internal fun updateNameVisibility() {
        if (!isGridCell) return
        val store = CallStore.shared.observerState
        val mediaType = store.activeCall.value.mediaType
        val isVideoCall = mediaType == CallMediaType.Video
        val isSelfAccepted = store.selfInfo.value.status == CallParticipantStatus.Accept
        val screenWidth = resources.displayMetrics.widthPixels
        val threshold = screenWidth * LARGE_VIEW_THRESHOLD_RATIO

        val shouldHideName = if (isVideoCall && isSelfAccepted && isVideoVisible()) {
            width < threshold
        } else {
            false
        }

        val shouldHideForWaiting = if (!isLoginUser() && participant.status == CallParticipantStatus.Waiting) {
            true
        } else {
            shouldHideName
        }
        textUserName.visibility = if (shouldHideForWaiting) View.GONE else View.VISIBLE
    }

    /**
     * This is the reverse of the volume icon: the network icon appears only outside grid cells,
     * and only when the map has a non-empty path for the current quality.
     */
    private fun updateNetworkQualityIcon(networkQuality: NetworkQuality) {
        if (isGridCell) {
            imageNetworkBad.visibility = View.GONE
            return
        }
        val iconPath = networkQualityIcons[networkQuality]
        if (!iconPath.isNullOrEmpty()) {
            loadLocalFileToImageView(imageNetworkBad, iconPath)
            imageNetworkBad.visibility = View.VISIBLE
        } else {
            imageNetworkBad.visibility = View.GONE
        }
    }

    private fun updateParticipantInfo(info: CallParticipantInfo) {
        participant.status = info.status
        participant.remark = info.remark
        participant.name = info.name
        participant.avatarURL = info.avatarURL
        participant.isCameraOpened = info.isCameraOpened
        participant.isMicrophoneOpened = info.isMicrophoneOpened
    }

    /**
     * The avatar is shown only when video is hidden and showing avatars is enabled. An injected
     * local file replaces the URL-based avatar.
     */
    private fun updateUserAvatarView() {
        if (!isVideoVisible() && isShowAvatar) {
            if (injectedAvatarPath.isNotEmpty()) {
                imageAvatar?.invalidateAvatarRequests()
                loadLocalFileToImageView(imageAvatar, injectedAvatarPath)
            } else {
                imageAvatar?.setUser(participant.id, participant.avatarURL)
            }
            imageAvatar?.visibility = View.VISIBLE
        } else {
            imageAvatar?.visibility = View.GONE
        }
    }

    /**
     * This is the single refresh point for any change that affects video visibility. It redraws
     * the video, avatar, background, loading animation and name together so they stay consistent.
     */
    private fun updateVideoView() {
        videoView.visibility = if (isVideoVisible()) View.VISIBLE else View.GONE
        updateUserAvatarView()
        updateBackground()
        updateLoadingView()
        updateNameVisibility()
    }

    fun getParticipantId(): String = participant.id

    /**
     * Binding happens before the observers start, so the local pointer is already published when
     * the camera collector runs openLocalCameraIfNeeded.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setVideoView()
        refreshNameText()
        registerObserver()
    }

    /**
     * Bumping the token drops any in-flight background callbacks. The local tile clears the shared
     * pointer only if it still owns it, so a newer tile's binding is not erased before its own
     * pointer is released.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        subscribeStateJob?.cancel()
        subscribeStateJob = null
        backgroundRequestToken += 1
        ImageLoader.shared.cancel(imageBackground)
        imageAvatar?.let { ImageLoader.shared.cancel(it) }
        if (!isLoginUser()) {
            stopRemoteView()
        } else if (videoViewPointer != 0L && callLocalViewPointer == videoViewPointer.toString()) {
            callLocalViewPointer = ""
        }
        releaseVideoViewPointer()
    }

    /**
     * Both the name-hiding threshold and the name's maximum width depend on the current width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateNameVisibility()
        updateNameMaxWidth()
    }

    /**
     * Grid cells get a faint placeholder colour, and every grid-dependent overlay is recomputed at
     * once.
     */
    fun setGridCell(gridCell: Boolean) {
        isGridCell = gridCell
        setBackgroundColor(if (gridCell) COLOR_CELL_PLACEHOLDER else COLOR_TRANSPARENT)
        updateVideoView()
        updateAudioInputIcon(currentVolume)
        updateNetworkQualityIcon(currentNetworkQuality)
    }

    fun setNetworkQualityIcons(icons: Map<NetworkQuality, String>) {
        networkQualityIcons = icons
        updateNetworkQualityIcon(currentNetworkQuality)
    }

    fun setParticipantsAvatar(avatars: Map<String, String>) {
        injectedAvatarPath = avatars[participant.id].orEmpty()
        updateUserAvatarView()
        updateBackground()
    }

    /**
     * The new size and corner radius are written back through layoutParams so the layout pass
     * applies them.
     */
    fun setParticipantsAvatarLayoutParams(isShow: Boolean, width: Int, height: Int, round: Float) {
        isShowAvatar = isShow
        val params = imageAvatar?.layoutParams
        params?.width = width
        params?.height = height
        imageAvatar?.setRound(round)
        imageAvatar?.layoutParams = params
        updateUserAvatarView()
    }

    fun setVolumeLevelIcons(icons: Map<VolumeLevel, String>) {
        volumeLevelIcons = icons
        updateAudioInputIcon(currentVolume)
    }

    fun setWaitingAnimation(path: String) {
        waitingAnimationPath = path
        updateLoadingView()
    }

    /**
     * In grid cells, the next updateNameVisibility call can override this.
     */
    fun showParticipantName(isShow: Boolean) {
        textUserName.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * The id is set before initView so that the first log line and later lookups use it.
     */
    init {
        participant.id = participantId
        initView()
    }

    /**
     * Colors are ARGB ints. Volume thresholds are on the same scale as speakerVolumes values.
     * Sizes are in dp unless they are named in SP.
     */
    companion object {
        private const val AUDIO_INPUT_SIZE_DP = 13f
        private const val COLOR_BLUR_MASK = 0x8022262E.toInt()
        private const val COLOR_CELL_PLACEHOLDER = 0x0FFFFFFF
        private const val COLOR_NAME_SHADOW = 0xA6000000.toInt()
        private const val COLOR_TRANSPARENT = 0x00000000
        private const val COLOR_WHITE = 0xFFFFFFFF.toInt()
        private const val ICON_GAP_DP = 5f
        private const val LARGE_VIEW_THRESHOLD_RATIO = 0.53333336f
        private const val LOADING_SIZE_DP = 80f
        private const val MARGIN_BOTTOM_DP = 8f
        private const val MARGIN_START_DP = 8f
        private const val MIN_VOLUME = 10
        private const val NAME_SHADOW_DY_DP = 1f
        private const val NAME_SHADOW_RADIUS_DP = 3f
        private const val TEXT_SIZE_SP = 11f
        private const val VOLUME_LEVEL_HIGH = 50
        private const val VOLUME_LEVEL_MEDIUM = 25
        private const val VOLUME_LEVEL_PEAK = 75
    }
}
