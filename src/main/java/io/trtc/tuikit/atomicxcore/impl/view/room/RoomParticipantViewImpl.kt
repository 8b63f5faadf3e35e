/*
 * Plays one room participant's camera or screen stream into a child video view through engine
 * start and stop commands. Each setter stores its input and calls refresh, which decides whether
 * playback should run. playing records what the engine was last told to play, so a stream is never
 * started twice, and it is stopped before anything else starts.
 */
package io.trtc.tuikit.atomicxcore.impl.view.room

import android.content.Context
import android.widget.FrameLayout
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.room.RoomParticipant
import io.trtc.tuikit.atomicxcore.api.view.FillMode
import io.trtc.tuikit.atomicxcore.api.view.VideoStreamType
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView

/**
 * Body of RoomParticipantView: one video view that plays the participant's camera or screen
 * while the view is active and that device is on, and stops playing otherwise.
 */
internal class RoomParticipantViewImpl(context: Context) : FrameLayout(context) {

    private val videoView = TUIVideoView(context)
    private var participant: RoomParticipant? = null
    private var streamType = VideoStreamType.CAMERA
    private var fillMode = FillMode.FILL
    private var isActive = false

    /** User ID and stream type the engine is playing into videoView, or null. */
    private var playing: Pair<String, VideoStreamType>? = null

    init {
        // The video view fills this container.
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun updateParticipant(participant: RoomParticipant) {
        this.participant = participant
        refresh()
    }

    fun updateStreamType(streamType: VideoStreamType) {
        this.streamType = streamType
        refresh()
    }

    fun setFillMode(fillMode: FillMode) {
        if (this.fillMode == fillMode) return
        this.fillMode = fillMode
        // Stopping first clears playing, so refresh starts again with the new fill mode.
        stop()
        refresh()
    }

    fun setActive(isActive: Boolean) {
        this.isActive = isActive
        refresh()
    }

    private fun refresh() {
        val user = participant
        val status = when (streamType) {
            VideoStreamType.CAMERA -> user?.cameraStatus
            VideoStreamType.SCREEN -> user?.screenShareStatus
        }
        // With no participant, an inactive view or a device that is not ON, playback stops. The
        // view becomes INVISIBLE rather than GONE, so it keeps its layout space.
        if (user == null || !isActive || status != DeviceStatus.ON) {
            stop()
            videoView.visibility = INVISIBLE
            return
        }
        videoView.visibility = VISIBLE
        val wanted = user.userID to streamType
        // The same user and stream type keep playing untouched. A different pair is stopped first.
        if (playing == wanted) return
        stop()
        val pointer = EngineBridge.nativeViewToPointer(videoView)
        EngineBridge.invoke(
            "CoreViewModule.startRemoteView",
            mapOf("userID" to user.userID, "view" to pointer.toString(), "streamType" to streamType.value, "fillMode" to fillMode.value)
        )
        // This is recorded only after the start command has been issued, so stop knows what to
        // stop.
        playing = wanted
    }

    private fun stop() {
        // When nothing is playing, this returns without sending a command.
        val (userID, type) = playing ?: return
        EngineBridge.invoke("CoreViewModule.stopRemoteView", mapOf("userID" to userID, "streamType" to type.value))
        playing = null
    }
}
