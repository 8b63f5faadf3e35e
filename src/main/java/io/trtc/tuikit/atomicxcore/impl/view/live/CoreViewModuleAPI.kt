/*
 * Extension functions on LiveCoreView that turn view-level requests into named CoreViewModule
 * commands sent through EngineBridge. Most calls build a small parameter map and convert any
 * TUIVideoView to a native pointer, which is passed as a decimal string. Each call targets the
 * view's own liveID, except startPreview and stopPreview, which target their liveID argument. Only
 * startPreview waits for a result, and only queryUsersHasVideo reads data back.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live

import io.trtc.tuikit.atomicxcore.api.view.LiveCoreView
import io.trtc.tuikit.atomicxcore.api.view.PlayCallback
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import org.json.JSONArray

internal object CoreViewModuleAPI {
    /**
     * Every command name begins with this prefix, so START_PREVIEW resolves to
     * CoreViewModule.startPreview.
     */
    private const val PREFIX = "CoreViewModule."

    private const val ENABLE_MULTI_PLAY_QUALITY = "${PREFIX}enableMultiPlayQuality"
    private const val MUTE_REMOTE_AUDIO = "${PREFIX}muteRemoteAudio"
    private const val QUERY_USERS_HAS_VIDEO = "${PREFIX}queryUsersHasVideo"
    private const val START_PREVIEW = "${PREFIX}startPreview"
    private const val START_REMOTE_VIEW = "${PREFIX}startRemoteView"
    private const val STOP_PREVIEW = "${PREFIX}stopPreview"
    private const val STOP_REMOTE_VIEW = "${PREFIX}stopRemoteView"
    private const val SWITCH_PLAY_QUALITY = "${PREFIX}switchPlayQuality"
    private const val UPDATE_REMOTE_VIEW = "${PREFIX}updateRemoteView"

    internal fun LiveCoreView.enableMultiPlayQuality(enable: Boolean) {
        logger.info("enableMultiPlayQuality enable=$enable")
        EngineBridge.invoke(ENABLE_MULTI_PLAY_QUALITY, mapOf("enable" to enable), this.liveID)
    }

    /**
     * Mutes or unmutes one remote user's audio within this view's live room.
     */
    internal fun LiveCoreView.muteRemoteAudio(userId: String, mute: Boolean) {
        logger.info("muteRemoteAudio userId=$userId mute=$mute, liveID=$liveID")
        val params = mapOf("userID" to userId, "mute" to mute)
        EngineBridge.invoke(MUTE_REMOTE_AUDIO, params, this.liveID)
    }

    /**
     * Returns the user IDs the engine reports for this query. A null reply, or text that does not
     * parse as a JSON array, yields an empty list. Empty entries are dropped, so ["u1",""] gives
     * ["u1"].
     */
    internal fun LiveCoreView.queryUsersHasVideo(): List<String> {
        val result = EngineBridge.query(QUERY_USERS_HAS_VIDEO, emptyMap(), this.liveID) ?: return emptyList()
        return try {
            val array = JSONArray(result)
            (0 until array.length()).map { array.optString(it, "") }.filter { it.isNotEmpty() }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Starts the preview on the liveID argument rather than this view's liveID. With no view,
     * pointer 0 is sent. Only a non-zero error code reaches the callback, with an empty first
     * argument, so success is never passed to it.
     */
    internal fun LiveCoreView.startPreview(
        liveID: String,
        isMuteAudio: Boolean,
        tuiVideoView: TUIVideoView?,
        callback: PlayCallback?
    ) {
        logger.info("startPreview liveID=$liveID isMuteAudio=$isMuteAudio tuiVideoView=$tuiVideoView, liveID=${this.liveID}")
        val view = tuiVideoView?.let { EngineBridge.nativeViewToPointer(it) } ?: 0L
        val params = mapOf("view" to view.toString(), "isMuteAudio" to isMuteAudio)
        EngineBridge.invokeWithResultHandler(START_PREVIEW, params, liveID) { errorCode, message, detail ->
            if (errorCode != 0) {
                callback?.onPlayError("", errorCode, message)
            }
        }
    }

    /**
     * A null view still sends the request with pointer value 0, whereas updateRemoteView sends
     * nothing in that case.
     */
    internal fun LiveCoreView.startRemoteView(userId: String, tuiVideoView: TUIVideoView?) {
        logger.info("startRemoteView userId=$userId tuiVideoView=$tuiVideoView, liveID=$liveID")
        val view = tuiVideoView?.let { EngineBridge.nativeViewToPointer(it) } ?: 0L
        val params = mapOf("userID" to userId, "view" to view.toString())
        EngineBridge.invoke(START_REMOTE_VIEW, params, this.liveID)
    }

    /**
     * Stops the preview on the liveID argument, the same target startPreview uses.
     */
    internal fun LiveCoreView.stopPreview(liveID: String) {
        logger.info("stopPreview liveID=$liveID, liveID=${this.liveID}")
        EngineBridge.invoke(STOP_PREVIEW, emptyMap(), liveID)
    }

    internal fun LiveCoreView.stopRemoteView(userId: String) {
        logger.info("stopRemoteView userId=$userId, liveID=$liveID")
        EngineBridge.invoke(STOP_REMOTE_VIEW, mapOf("userID" to userId), this.liveID)
    }

    /**
     * The integer quality is forwarded unchanged, keyed to the user.
     */
    internal fun LiveCoreView.switchPlayQuality(userId: String, quality: Int) {
        logger.info("switchPlayQuality userId=$userId quality=$quality")
        val params = mapOf("userId" to userId, "quality" to quality)
        EngineBridge.invoke(SWITCH_PLAY_QUALITY, params, this.liveID)
    }

    /**
     * Rebinds a user's stream to a new view; when the view is null the call is only logged and no
     * command is sent.
     */
    internal fun LiveCoreView.updateRemoteView(userId: String, tuiVideoView: TUIVideoView?) {
        logger.info("updateRemoteView tuiVideoView=$tuiVideoView, liveID=$liveID")
        tuiVideoView?.also {
            val nativeView = EngineBridge.nativeViewToPointer(it)

            EngineBridge.invoke(
                UPDATE_REMOTE_VIEW,
                mapOf(
                    "view" to nativeView.toString(),
                    "userID" to userId
                ),
                this.liveID
            )
        }
    }
}
