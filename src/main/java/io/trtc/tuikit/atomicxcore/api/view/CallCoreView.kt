package io.trtc.tuikit.atomicxcore.api.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.view.call.initView
import io.trtc.tuikit.atomicxcore.impl.view.call.setLayoutTemplateInternal
import io.trtc.tuikit.atomicxcore.impl.view.call.setNetworkQualityIconsInternal
import io.trtc.tuikit.atomicxcore.impl.view.call.setParticipantAvatarsInternal
import io.trtc.tuikit.atomicxcore.impl.view.call.setVolumeLevelIconsInternal
import io.trtc.tuikit.atomicxcore.impl.view.call.setWaitingAnimationInternal
import io.trtc.tuikit.atomicxcore.impl.view.call.subscribeTemplateSwitch
import io.trtc.tuikit.atomicxcore.impl.view.call.float_.CallFloatView
import io.trtc.tuikit.atomicxcore.impl.view.call.grid.CallGridView
import io.trtc.tuikit.atomicxcore.impl.view.call.pip.CallPipView

import kotlinx.coroutines.Job

/**
 * Core view for the call UI component.
 *
 * Holds the Grid, Float and PiP presentations and observes layout-template switches.
 *
 * Usage:
 * ```xml
 * <io.trtc.tuikit.atomicxcore.api.view.CallCoreView
 *     android:id="@+id/call_core_view"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent" />
 * ```
 */
class CallCoreView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    internal val logger = Log.getCallLog("CallCoreView")

    // ==================== Template Switch Observation ====================

    internal var templateSwitchJob: Job? = null
    /**
     * Nullable, so a stored false stays distinct from no value stored at all.
     */
    internal var templateWasOneToOne: Boolean? = null
    internal var currentLayoutTemplate: CallLayoutTemplate? = null
    internal var templateObservedCallId: String = ""

    // ==================== Configuration ====================

    internal var avatarsPath: Map<String, String> = emptyMap()
    internal var waitingAnimationPath: String = ""
    internal var volumeLevelIconPath: Map<VolumeLevel, String> = emptyMap()
    internal var networkQualityIconPath: Map<NetworkQuality, String> = emptyMap()

    /**
     * Held in the companion object, so one drawable is shared by every CallCoreView in the process
     * and stays referenced until it is set back to null.
     */
    companion object {
        /**
         * Default avatar image to display when a participant has no avatar URL.
         */
        @JvmStatic
        var defaultAvatarImage: Drawable? = null
    }

    // ==================== Sub-presentations ====================

    internal var callGridView: CallGridView? = null
    internal var callFloatView: CallFloatView? = null
    internal var callPipView: CallPipView? = null

    // Runs after all property initializers so the view setup is not overwritten
    init {
        initView()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs after the base attach, on every attach; onDetachedFromWindow cancels and clears
        // templateSwitchJob, so each attach is paired with one teardown.
        subscribeTemplateSwitch()
    }

    override fun onDetachedFromWindow() {
        // Stops template observation before the base detach runs; nulling the field drops the
        // reference to the cancelled job and leaves nothing to cancel twice.
        templateSwitchJob?.cancel()
        templateSwitchJob = null
        super.onDetachedFromWindow()
    }

    // ==================== Public API ====================

    /**
     * Set the layout template for this call session.
     *
     * @param template Layout template
     */
    fun setLayoutTemplate(template: CallLayoutTemplate) {
        setLayoutTemplateInternal(template)
    }

    /**
     * Configure network quality icon paths from local assets or network URLs.
     *
     * @param icons Map of network quality level to icon path
     */
    fun setNetworkQualityIcons(icons: Map<NetworkQuality, String>) {
        setNetworkQualityIconsInternal(icons)
    }

    /**
     * Configure participant avatar paths from local assets or network URLs.
     *
     * @param avatars Map of participant ID to avatar path
     */
    fun setParticipantAvatars(avatars: Map<String, String>) {
        setParticipantAvatarsInternal(avatars)
    }

    /**
     * Configure volume level icon paths from local assets or network URLs.
     *
     * @param icons Map of volume level to icon path
     */
    fun setVolumeLevelIcons(icons: Map<VolumeLevel, String>) {
        setVolumeLevelIconsInternal(icons)
    }

    /**
     * Set the waiting animation file path (local asset or network URL).
     *
     * @param path Local file path or network URL of the waiting animation file
     */
    fun setWaitingAnimation(path: String) {
        setWaitingAnimationInternal(path)
    }

}
