/*
 * Shows the active call from CallStore in picture-in-picture form: a full-size container holding
 * one CallParticipantView, with a centered call-duration label near the bottom edge. On attach it
 * renders once from the current store state. It then collects selfInfo and activeCall on the main
 * thread, plus speakerVolumes for multi-party calls, and each emission recomputes either the shown
 * user or the duration text. Detaching cancels those collectors and tears down the video view.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call.pip

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.api.view.VolumeLevel
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.call.CallParticipantView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

class CallPipView(context: Context) : ConstraintLayout(context) {

    private val logger = Log.getCallLog("CallPipView")
    
    companion object {
        // Volume threshold for multi-party switching: a speaker must be strictly above 10 to be
        // shown, so a volume of exactly 10 is ignored.
        private const val MIN_AUDIO_VOLUME = 10
        private const val AVATAR_WIDTH_DP = 40f
        private const val AVATAR_HEIGHT_DP = 40f
        private const val AVATAR_ROUND_DP = 12f
        private const val TEXT_VIEW_MARGIN_BOTTOM_DP = 6f
        private const val COLOR_TRANSPARENT = 0
    }

    private val appContext: Context = context.applicationContext

    /**
     * Converts dp to px, rounding to nearest: 40dp at density 2.75 gives 110 + 0.5, which
     * truncates to 110.
     */
    private fun dip2px(dpValue: Float): Int {
        val scale = appContext.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Builds MM:SS, or HH:MM:SS once an hour is reached, zero-padding each part to two digits: 59
     * gives "00:59", 125 gives "02:05", and 3725 gives hour 1, minute 2, second 5, so "01:02:05".
     */
    private fun formatSecondsTo00(timeSeconds: Int): String {
        val second = timeSeconds % 60
        var minute = timeSeconds / 60
        return if (minute > 0) {
            val hour = minute / 60
            minute %= 60
            if (hour > 0) {
                (if (hour >= 10) "${hour}" else "0$hour") + ":" +
                        (if (minute >= 10) "${minute}" else "0$minute") + ":" +
                        (if (second >= 10) "${second}" else "0$second")
            } else {
                (if (minute >= 10) "${minute}" else "0$minute") + ":" +
                        (if (second >= 10) "${second}" else "0$second")
            }
        } else {
            "00:" + (if (second >= 10) "${second}" else "0$second")
        }
    }

    private lateinit var textCallDuration: TextView

    private lateinit var videoContainer: FrameLayout

    /**
     * Empty means no user has been chosen yet; updateMultiCallLayout treats that as the signal to
     * start on the local user.
     */
    private var showingUserId: String = ""

    private var videoView: CallParticipantView? = null

    /**
     * Avatar and icon maps are cached here so each CallParticipantView created by
     * showUserVideoView receives the latest values.
     */
    private var participantAvatarPath: Map<String, String> = mapOf()

    private var volumeLevelIconPath: Map<VolumeLevel, String> = mapOf()

    private var networkQualityIconPath: Map<NetworkQuality, String> = mapOf()

    /**
     * Parent job of every store collector started by registerObserver; cancelling it stops all of
     * them together.
     */
    private var subscribeStateJob: Job? = null

    init {
        initView()
    }

    private fun initView() {
        val pipRootView = ConstraintLayout(appContext)
        pipRootView.setBackgroundColor(COLOR_TRANSPARENT)
        val rootLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ).apply {
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        }
        addView(pipRootView, rootLayoutParams)

        videoContainer = FrameLayout(appContext)
        val videoContainerLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        pipRootView.addView(videoContainer, videoContainerLayoutParams)

        textCallDuration = TextView(appContext).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        val callDurationLayoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = dip2px(TEXT_VIEW_MARGIN_BOTTOM_DP)
            bottomToBottom = LayoutParams.PARENT_ID
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
        }
        pipRootView.addView(textCallDuration, callDurationLayoutParams)
    }

    /**
     * A call counts as multi-party when it has more than one invitee or a non-empty chat group id.
     */
    private fun isMultiCall(): Boolean {
        val activeCall = CallStore.shared.observerState.activeCall.value
        return activeCall.inviteeIds.size > 1 || activeCall.chatGroupId.isNotEmpty()
    }

    private suspend fun observeDuration() {
        CallStore.shared.observerState.activeCall.collect {
            updateCallDurationView()
        }
    }

    private suspend fun observeSelfStatus() {
        CallStore.shared.observerState.selfInfo.collect {
            updateView()
        }
    }

    private suspend fun observeSpeakerVolume() {
        CallStore.shared.observerState.speakerVolumes.collect {
            updateView()
        }
    }

    private fun registerObserver() {
        // supervisorScope keeps a failure in one collector from cancelling the others. The
        // speaker-volume collector is only launched if the call is multi-party at registration
        // time.
        subscribeStateJob = CoroutineScope(Dispatchers.Main).launch {
            supervisorScope {
                launch { observeSelfStatus() }
                launch { observeDuration() }
                if (isMultiCall()) {
                    launch { observeSpeakerVolume() }
                }
            }
        }
    }

    private fun resetVideoContainer() {
        // The participant view is removed from its parent and emptied before the container is
        // cleared, so the next view starts from an empty container.
        videoView?.apply {
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
        }
        videoContainer.removeAllViews()
        videoView = null
    }

    private fun showUserVideoView() {
        logger.info("show video, userId=${showingUserId}")
        // Returns early when the requested user is already shown, which avoids rebuilding the
        // participant view on every store emission.
        if (showingUserId == videoView?.getParticipantId()) return

        resetVideoContainer()

        videoView = CallParticipantView(appContext, showingUserId).apply {
            setParticipantsAvatarLayoutParams(
                true,
                dip2px(AVATAR_WIDTH_DP),
                dip2px(AVATAR_HEIGHT_DP),
                AVATAR_ROUND_DP
            )
            setParticipantsAvatar(participantAvatarPath)
            setVolumeLevelIcons(volumeLevelIconPath)
            setNetworkQualityIcons(networkQualityIconPath)
        }
        videoContainer.addView(videoView)
        videoContainer.visibility = VISIBLE
    }

    private fun updateCallDurationView() {
        val selfInfo = CallStore.shared.observerState.selfInfo.value
        val status = selfInfo.status
        val duration = CallStore.shared.observerState.activeCall.value.duration

        // The duration text is only written while the local user is accepted; in any other status
        // the previous text stays as it is.
        if (status == CallParticipantStatus.Accept) {
            textCallDuration.text = formatSecondsTo00(duration.toInt())
        }
    }

    private fun updateMultiCallLayout() {
        val selfInfo = CallStore.shared.observerState.selfInfo.value

        // The first multi-party layout pass shows the local user until someone speaks above the
        // threshold.
        if (showingUserId == "") {
            showingUserId = selfInfo.id
            showUserVideoView()
        }

        // Switch to the first participant speaking above the volume threshold
        val volumeMap = CallStore.shared.observerState.speakerVolumes.value
        // Only the first entry above the threshold, in map iteration order, is considered. The
        // loop breaks on it even when that user is already shown, so a later louder speaker never
        // takes over.
        for ((userId, volume) in volumeMap) {
            if (volume <= MIN_AUDIO_VOLUME) continue
            if (userId != showingUserId) {
                showingUserId = userId
                showUserVideoView()
            }
            break
        }
    }

    private fun updateSingleCallLayout() {
        val selfInfo = CallStore.shared.observerState.selfInfo.value

        val inviteeIds = CallStore.shared.observerState.activeCall.value.inviteeIds
        val mediaType = CallStore.shared.observerState.activeCall.value.mediaType
        // With no invitees there is no other party to resolve, so the current view is left
        // unchanged.
        if (inviteeIds.isEmpty()) {
            logger.error("inviteeIds is empty")
            return
        }
        // The other party is the first invitee, unless the local user is that invitee; in that
        // case it is the inviter.
        val otherUserId =
            if (selfInfo.id != inviteeIds.first()) inviteeIds.first() else CallStore.shared.observerState.activeCall.value.inviterId

        if (selfInfo.status == CallParticipantStatus.Accept) {
            showingUserId = otherUserId
            showUserVideoView()
            return
        }

        // While waiting, a video call shows the local user's own view and an audio call shows the
        // other party. Statuses other than Accept and Waiting leave the view unchanged.
        if (selfInfo.status == CallParticipantStatus.Waiting) {
            showingUserId = if (mediaType == CallMediaType.Video) selfInfo.id else otherUserId
            showUserVideoView()
        }
    }

    private fun updateView() {
        val selfInfo = CallStore.shared.observerState.selfInfo.value.copy()
        logger.info("updateView self status=${selfInfo.status}")

        // With status None nothing is touched, including the duration label visibility.
        if (selfInfo.status == CallParticipantStatus.None) return

        // The duration label is hidden while the call is still ringing or waiting.
        textCallDuration.visibility = if (selfInfo.status == CallParticipantStatus.Waiting) GONE else VISIBLE

        if (isMultiCall()) {
            updateMultiCallLayout()
            return
        }

        updateSingleCallLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rendering once before registering observers fills the view immediately rather than
        // leaving it blank until the first emission arrives.
        updateView()
        updateCallDurationView()
        registerObserver()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Collectors are cancelled before the video view is reset, so a late emission cannot
        // recreate the view after detach.
        subscribeStateJob?.cancel()
        resetVideoContainer()
    }

    /**
     * Stores the icons for future participant views and forwards them to the current one, if any.
     */
    fun setNetworkQualityIcons(icons: Map<NetworkQuality, String>) {
        networkQualityIconPath = icons
        videoView?.setNetworkQualityIcons(icons)
    }

    /**
     * Same caching and forwarding pattern as the icon setters, keyed by participant id.
     */
    fun setParticipantsAvatar(avatars: Map<String, String>) {
        participantAvatarPath = avatars
        videoView?.setParticipantsAvatar(avatars)
    }

    /**
     * Updates the cache used by new participant views and the view currently shown.
     */
    fun setVolumeLevelIcons(icons: Map<VolumeLevel, String>) {
        volumeLevelIconPath = icons
        videoView?.setVolumeLevelIcons(icons)
    }
}
