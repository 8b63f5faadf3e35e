/*
 * Draws the call's bottom control bar and keeps its buttons in step with the device and call
 * stores. rebuildLayout picks one of three shapes: a single row, two rows (for video or
 * multi-party calls), or a collapsed row with an expand button. It fills the cells map with the
 * buttons, then wires their clicks and paints their current state. While the view is attached,
 * flows from DeviceStore and CallStore call the refresh methods, and a change in participants can
 * trigger a full rebuild. Tapping the microphone shows the new state at once through
 * pendingMicTarget, until the microphone status flow confirms it or the open request fails.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStatus
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Bottom bar with the call control buttons. */
class CallControlPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Sizes in dp. Icon padding is scaled by BASE_ICON_PADDING_DP / BASE_BUTTON_SIZE_DP, so a
     * smaller button keeps the same icon-to-button ratio.
     */
    private companion object {
        const val BASE_BUTTON_SIZE_DP = 58
        const val BASE_ICON_PADDING_DP = 16
        const val CELL_WIDTH_DP = 72
        const val ROW_GAP_DP = 26
        const val COLLAPSED_BUTTON_SIZE_DP = 46
    }

    /**
     * Keys for the cells map. Which of these exist depends on the layout last built.
     */
    private enum class ButtonID { MICROPHONE, SPEAKER, CAMERA, MORE, HANGUP, FLIP }

    // Button visibility is layout-stable while call status changes.
    // Only video/multi participants and an explicit collapsed mode change the shape.
    private var isTwoRowLayout = false

    /**
     * Cleared and refilled by every rebuildLayout. A lookup for an absent button returns null, and
     * every caller skips that button.
     */
    private val cells = mutableMapOf<ButtonID, Cell>()

    /**
     * Pending mic target (true = user wants mic on, false = wants mic off).
     * Non-null while an open/close call is in flight; cleared once the SDK reports
     * the new status. Used for both optimistic UI and rapid-tap coalescing.
     */
    private var pendingMicTarget: Boolean? = null

    /** Optional gate around `openLocalMicrophone`. */
    internal var onMicOpenRequest: ((CompletionHandler) -> Unit)? = null

    /** Optional gate around opening the camera, e.g. to request permission first. */
    internal var onCameraPermissionRequest: ((() -> Unit) -> Unit)? = null

    /**
     * Click hooks set by the owner. If a hook is null, tapping its button does nothing.
     */
    internal var onSpeakerBubbleToggle: (() -> Unit)? = null
    internal var onMoreBubbleToggle: (() -> Unit)? = null
    internal var onExpand: (() -> Unit)? = null

    /** Returns the speaker button anchor view (for popup placement). */
    fun getSpeakerAnchor(): View? = cells[ButtonID.SPEAKER]?.button

    /**
     * Returns null when no MORE cell exists, which is the case in the single-row and collapsed
     * layouts.
     */
    fun getMoreAnchor(): View? = cells[ButtonID.MORE]?.button

    /**
     * Applies only while the bar background is shown; rebuildLayout ignores it otherwise.
     */
    private var barBackgroundVisible = false

    private var barContentBottomInset = 0

    /**
     * While true, rebuildIfNeeded does nothing, so participant changes cannot switch the layout
     * out of collapsed mode.
     */
    private var isCollapsed: Boolean = false

    /** Shows or hides the bar background. */
    fun setBarBackground(visible: Boolean) {
        // Returning early on an unchanged value avoids rebuilding the whole view tree and its
        // listeners for nothing.
        if (visible == barBackgroundVisible) return
        barBackgroundVisible = visible
        rebuildLayout()
    }

    /** Bottom margin of the content while the bar background is shown. */
    fun setBarContentBottomInset(inset: Int) {
        // The inset only matters while the background is visible. When it isn't, the new value is
        // just stored and is used by the next rebuild after the background is turned on.
        if (inset == barContentBottomInset) return
        barContentBottomInset = inset
        if (barBackgroundVisible) rebuildLayout()
    }

    /**
     * Switches to the single-row collapsed layout,
     * whose expand button invokes [onExpand].
     */
    fun setCollapsed(collapsed: Boolean) {
        // A rebuild is needed because collapsed mode uses different buttons, sizes and margins,
        // not just a visibility change.
        if (collapsed == isCollapsed) return
        isCollapsed = collapsed
        rebuildLayout()
    }

    /**
     * Each access creates a fresh scope on the main thread. Only the Job kept in subscribeJob is
     * ever cancelled, so that Job is what stops the collectors.
     */
    private val scope: CoroutineScope get() = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var subscribeJob: Job? = null

    private val isVideo: Boolean get() = CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video

    /**
     * A call counts as multi-party if it has a chat group id, more than one invitee, or more than
     * two participants. Example: a one-to-one call with two participants and no group gives false;
     * a third participant gives true.
     */
    private val isMulti: Boolean
        get() {
            val call = CallStore.shared.observerState.activeCall.value
            val participants = CallStore.shared.observerState.allParticipants.value
            return call.chatGroupId.isNotEmpty() || call.inviteeIds.size > 1 || participants.size > 2
        }

    private val isMicOn: Boolean get() = DeviceStore.shared().deviceState.microphoneStatus.value == DeviceStatus.ON

    private val isCameraOn: Boolean get() = DeviceStore.shared().deviceState.cameraStatus.value == DeviceStatus.ON

    /**
     * Route ids are compared as they stand: "speaker_1" counts as speaker, and any other non-empty
     * id except "speaker_0" counts as an external route.
     */
    private val currentRouteId: String get() = DeviceStore.shared().deviceState.currentSpeaker.value.deviceId

    private val isSpeakerOn: Boolean get() = currentRouteId == "speaker_1"

    private val isExternalRoute: Boolean
        get() = currentRouteId.isNotEmpty() &&
            currentRouteId != "speaker_0" &&
            currentRouteId != "speaker_1"

    /**
     * Builds the default shape: not collapsed, no background, one or two rows depending on the
     * current call.
     */
    init {
        rebuildLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Collection starts only once the view is attached, so no store updates arrive before the
        // view is on screen.
        subscribeDeviceState()
    }

    override fun onDetachedFromWindow() {
        // Cancelling the parent Job also cancels the four child collectors launched inside it.
        subscribeJob?.cancel()
        subscribeJob = null
        super.onDetachedFromWindow()
    }

    private fun subscribeDeviceState() {
        // Cancelling first keeps an attach that repeats without a detach from leaving a second set
        // of collectors running.
        subscribeJob?.cancel()
        subscribeJob = scope.launch {
            launch {
                DeviceStore.shared().deviceState.microphoneStatus.collect { status ->
                    // The SDK caught up with our pending target — drop optimistic override.
                    val expected = pendingMicTarget
                    // The pending target is cleared only when the reported status equals it. A
                    // status that still differs, such as an older value arriving late, leaves the
                    // button showing the target.
                    if (expected != null && (status == DeviceStatus.ON) == expected) {
                        pendingMicTarget = null
                    }
                    refreshMic()
                }
            }
            launch { DeviceStore.shared().deviceState.currentSpeaker.collect { refreshSpeaker() } }
            launch { DeviceStore.shared().deviceState.cameraStatus.collect { refreshCamera() } }
            // Only participant changes trigger a layout check. Device flows just repaint the cells
            // already built.
            launch { CallStore.shared.observerState.allParticipants.collect { rebuildIfNeeded() } }
        }
    }

    private fun rebuildIfNeeded() {
        // While collapsed, only show mic/speaker/camera/hangup — layout mode changes must not override
        if (isCollapsed) return
        val shouldBeTwoRows = isVideo || isMulti
        // Rebuilds only when the wanted shape differs from the one last built. Example: a voice
        // call that goes from two to three participants switches from one row to two rows.
        if (shouldBeTwoRows != isTwoRowLayout) rebuildLayout()
    }

    private fun rebuildLayout() {
        // Every old view and cell is dropped, so click listeners and visible state must be set up
        // again below.
        removeAllViews()
        cells.clear()

        installBarBackground()

        // In regular mode, buildRegularRows also updates isTwoRowLayout. Collapsed mode leaves
        // that flag unchanged.
        val view = if (isCollapsed) buildCollapsedRow() else buildRegularRows()
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = when {
                // The bottom inset is part of this surface's internal padding.
                barBackgroundVisible -> dp(14, context)
                isCollapsed -> dp(14, context)
                else -> 0
            }
            // The bottom inset applies only while the background is drawn; otherwise the content
            // sits flush with the bottom.
            bottomMargin = if (barBackgroundVisible) barContentBottomInset else 0
            if (isCollapsed) {
                marginStart = dp(24, context)
                marginEnd = dp(24, context)
            }
        }
        addView(view, params)

        // Wiring must come after the cells exist, and the refreshes then paint the current device
        // state, since a rebuilt cell starts without it.
        bindCellActions()
        refreshMic()
        refreshSpeaker()
        refreshCamera()
    }

    private fun installBarBackground() {
        background = if (barBackgroundVisible) {
            ContextCompat.getDrawable(context, R.drawable.tuicallkit_bg_control_bar)
        } else {
            null
        }
    }

    /**
     * MICROPHONE, SPEAKER and HANGUP exist in both shapes. CAMERA, MORE and FLIP are created only
     * for two rows.
     */
    private fun buildRegularRows(): View {
        val twoRows = isVideo || isMulti
        isTwoRowLayout = twoRows

        addCell(ButtonID.MICROPHONE, R.drawable.tuicallkit_icon_mic)
        addCell(ButtonID.SPEAKER, R.drawable.tuicallkit_icon_speaker)
        addCell(ButtonID.HANGUP, R.drawable.tuicallkit_icon_reject)

        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        if (twoRows) {
            // Row 1 = microphone, speaker, camera. Row 2 = more, hangup, flip camera.
            addCell(ButtonID.CAMERA, R.drawable.tuicallkit_icon_cam)
            // The secondary buttons are 6 dp smaller and have no label. Example: 52 dp gives icon
            // padding of 52 × 16 / 58, about 14.3 dp.
            addCell(ButtonID.MORE, R.drawable.tuicallkit_icon_more,
                buttonSizeDp = BASE_BUTTON_SIZE_DP - 6, showsLabel = false)
            addCell(ButtonID.FLIP, R.drawable.tuicallkit_icon_flip,
                buttonSizeDp = BASE_BUTTON_SIZE_DP - 6, showsLabel = false)
            cells[ButtonID.MORE]?.setGhost()
            cells[ButtonID.FLIP]?.setGhost()
            // HANGUP is placed in the middle of row 2, so its label is hidden there. In the single
            // row it keeps its label.
            cells[ButtonID.HANGUP]?.label?.visibility = View.GONE
            container.addView(makeRow(listOf(ButtonID.MICROPHONE, ButtonID.SPEAKER, ButtonID.CAMERA)))
            // An invisible 1-pixel-wide view of ROW_GAP_DP height is the spacer between the two
            // rows.
            container.addView(View(context), LinearLayout.LayoutParams(1, dp(ROW_GAP_DP, context)))
            container.addView(makeRow(listOf(ButtonID.MORE, ButtonID.HANGUP, ButtonID.FLIP)))
        } else {
            container.addView(makeRow(listOf(ButtonID.MICROPHONE, ButtonID.SPEAKER, ButtonID.HANGUP)))
        }

        return container
    }

    private fun buildCollapsedRow(): View {
        // All four buttons are 46 dp with no labels. Icon padding scales to 46 × 16 / 58, about
        // 12.7 dp.
        addCell(ButtonID.MICROPHONE, R.drawable.tuicallkit_icon_mic, buttonSizeDp = COLLAPSED_BUTTON_SIZE_DP, showsLabel = false)
        addCell(ButtonID.SPEAKER, R.drawable.tuicallkit_icon_speaker, buttonSizeDp = COLLAPSED_BUTTON_SIZE_DP, showsLabel = false)
        addCell(ButtonID.CAMERA, R.drawable.tuicallkit_icon_cam, buttonSizeDp = COLLAPSED_BUTTON_SIZE_DP, showsLabel = false)
        addCell(ButtonID.HANGUP, R.drawable.tuicallkit_icon_reject, buttonSizeDp = COLLAPSED_BUTTON_SIZE_DP, showsLabel = false)

        val expandBtn = ImageView(context).apply {
            setImageResource(R.drawable.tuicallkit_icon_expand)
            setColorFilter(ContextCompat.getColor(context, android.R.color.white))
            val pad = dp(15, context)
            setPadding(pad, pad, pad, pad)
            setOnClickListener { onExpand?.invoke() }
        }
        // The expand button is 46 dp but sits in a 20 dp-wide slot below, so it is centred and
        // overflows that slot sideways.
        val expandWrapper = FrameLayout(context).apply {
            addView(
                expandBtn,
                FrameLayout.LayoutParams(dp(COLLAPSED_BUTTON_SIZE_DP, context), dp(COLLAPSED_BUTTON_SIZE_DP, context)).apply {
                    gravity = Gravity.CENTER
                },
            )
        }

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                expandWrapper,
                LinearLayout.LayoutParams(dp(20, context), dp(COLLAPSED_BUTTON_SIZE_DP, context)),
            )
            addView(
                makeRow(listOf(ButtonID.MICROPHONE, ButtonID.SPEAKER, ButtonID.CAMERA, ButtonID.HANGUP)),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
        }
    }

    /**
     * Builds a cell and registers it in cells without attaching it; makeRow places it later.
     * Calling this twice with the same id replaces the earlier cell.
     */
    private fun addCell(id: ButtonID, iconRes: Int, buttonSizeDp: Int = BASE_BUTTON_SIZE_DP, showsLabel: Boolean = true) {
        val cell = Cell(context)
        cell.button.layoutParams = LinearLayout.LayoutParams(dp(buttonSizeDp, context), dp(buttonSizeDp, context))
        val padding = dp(buttonSizeDp * BASE_ICON_PADDING_DP.toFloat() / BASE_BUTTON_SIZE_DP, context)
        cell.button.setPadding(padding, padding, padding, padding)
        cell.button.setImageResource(iconRes)
        cell.label.visibility = if (showsLabel) View.VISIBLE else View.GONE
        cells[id] = cell
    }

    /**
     * Ids without a cell are skipped. Each cell is a fixed 72 dp wide, centred in an equal-weight
     * slot, so buttons spread evenly across the row's width.
     */
    private fun makeRow(ids: List<ButtonID>): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            ids.forEach { id ->
                val cell = cells[id] ?: return@forEach
                val wrapper = FrameLayout(context).apply {
                    addView(
                        cell.root,
                        LayoutParams(dp(CELL_WIDTH_DP, context), LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL),
                    )
                }
                addView(wrapper, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    private fun bindCellActions() {
        cells[ButtonID.MICROPHONE]?.button?.setOnClickListener { handleMicTap() }
        cells[ButtonID.SPEAKER]?.button?.setOnClickListener { onSpeakerBubbleToggle?.invoke() }
        cells[ButtonID.HANGUP]?.button?.let { btn ->
            btn.setBackgroundResource(R.drawable.tuicallkit_bg_control_hangup)
            btn.setPadding(0, 0, 0, 0)
            btn.setOnClickListener { CallLauncher.hangup() }
        }
        cells[ButtonID.CAMERA]?.button?.setOnClickListener { handleCameraTap() }
        cells[ButtonID.MORE]?.button?.setOnClickListener { onMoreBubbleToggle?.invoke() }
        cells[ButtonID.FLIP]?.button?.setOnClickListener {
            // The flip button asks for the opposite of the camera's current facing. Its appearance
            // does not change afterwards.
            val front = DeviceStore.shared().deviceState.isFrontCamera.value
            DeviceStore.shared().switchCamera(!front)
        }
        cells[ButtonID.HANGUP]?.label?.text = context.getString(R.string.tuicallkit_call_hangup)
    }

    // Refresh state

    private fun refreshMic() {
        // A pending tap target takes precedence over the reported status, so the button flips at
        // once on tap.
        val on = pendingMicTarget ?: isMicOn
        val cell = cells[ButtonID.MICROPHONE] ?: return
        cell.setOn(on)
        cell.button.setImageResource(
            if (on) R.drawable.tuicallkit_icon_mic else R.drawable.tuicallkit_icon_micoff
        )
        cell.label.text = context.getString(if (on) R.string.tuicallkit_call_mic_on else R.string.tuicallkit_call_mic_off)
    }

    private fun refreshSpeaker() {
        val cell = cells[ButtonID.SPEAKER] ?: return
        // The speaker button always uses the "on" styling. Clearing the color filter after setOn
        // leaves its icon untinted, so only the label reflects the route.
        cell.setOn(true)
        cell.button.setImageResource(R.drawable.tuicallkit_icon_device)
        cell.button.clearColorFilter()
        cell.label.text = when {
            isSpeakerOn -> context.getString(R.string.tuicallkit_call_speaker_on)
            isExternalRoute -> {
                // An external route is labelled with the localized Bluetooth string if its device
                // name contains "bluetooth" in any case; otherwise the raw device name is shown.
                val name = DeviceStore.shared().deviceState.currentSpeaker.value.deviceName
                when {
                    name.contains("bluetooth", ignoreCase = true) ->
                        context.getString(R.string.tuicallkit_call_bluetooth_on)
                    else -> name
                }
            }
            else -> context.getString(R.string.tuicallkit_call_earpiece_on)
        }
    }

    private fun refreshCamera() {
        // The camera has no optimistic state: this reads only the reported status, so after a tap
        // the button changes only when cameraStatus emits.
        val on = isCameraOn
        val cell = cells[ButtonID.CAMERA] ?: return
        cell.setOn(on)
        cell.button.setImageResource(
            if (on) R.drawable.tuicallkit_icon_cam else R.drawable.tuicallkit_icon_camoff
        )
        cell.label.text = context.getString(if (on) R.string.tuicallkit_call_camera_on else R.string.tuicallkit_call_camera_off)
    }

    private fun handleMicTap() {
        // Starting from the pending target means rapid taps alternate the target. Example: off →
        // tap (target on, open) → quick tap (target off, close), even before the SDK reports
        // anything.
        val isOn = pendingMicTarget ?: isMicOn
        pendingMicTarget = !isOn

        refreshMic()

        val callback = object : CompletionHandler {
            override fun onSuccess() {}
            // Only the open path has a failure callback. Clearing the target makes the button show
            // the real microphone status again.
            override fun onFailure(code: Int, desc: String) {
                CallKitLogger.getLogger("CallControlPanel").error("openLocalMicrophone failed code=$code desc=$desc")
                pendingMicTarget = null
                refreshMic()
            }
        }
        if (!isOn) {
            // When the gate is set, invoking it returns Unit, which is not null, so the default
            // open runs only when no gate is installed. The gate then owns calling the callback.
            onMicOpenRequest?.invoke(callback) ?: DeviceStore.shared().openLocalMicrophone(callback)
        } else {
            // Closing has no callback, so the pending target is cleared only when the status flow
            // reports the microphone off.
            DeviceStore.shared().closeLocalMicrophone()
        }
    }

    private fun handleCameraTap() {
        if (isCameraOn) {
            DeviceStore.shared().closeLocalCamera()
        } else {
            // The camera is opened with whatever facing the store currently reports. A failure
            // shows a toast with the code and description and changes no button state.
            val openCamera: () -> Unit = {
                DeviceStore.shared().openLocalCamera(
                    DeviceStore.shared().deviceState.isFrontCamera.value,
                    object : CompletionHandler {
                        override fun onSuccess() = Unit
                        override fun onFailure(code: Int, desc: String) {
                            CallKitToast.show(
                                context.getString(R.string.tuicallkit_camera_open_failed, "$code $desc")
                            )
                        }
                    },
                )
            }
            // As with the microphone, the direct open runs only when no permission gate is set.
            // Otherwise the gate decides whether to call openCamera and when.
            onCameraPermissionRequest?.invoke { openCamera() } ?: openCamera()
        }
    }

    /**
     * Holds one inflated button-and-label unit. The layout is inflated without a parent, so its
     * size and position come from the LayoutParams that makeRow assigns.
     */
    private class Cell(context: Context) {
        val root: View = LayoutInflater.from(context)
            .inflate(R.layout.tuicallkit_control_cell, null)
        val button: ImageView = root.findViewById(R.id.control_button)
        val label: TextView = root.findViewById(R.id.control_label)

        /**
         * Sets both the background and the icon tint, so a caller that wants a different tint must
         * apply it after this call, as refreshSpeaker does.
         */
        fun setOn(isOn: Boolean) {
            button.setBackgroundResource(
                if (isOn) R.drawable.tuicallkit_bg_control_on else R.drawable.tuicallkit_bg_control_off
            )
            val tint = if (isOn) R.color.tuicallkit_control_foreground else R.color.tuicallkit_control_off_foreground
            button.setColorFilter(ContextCompat.getColor(button.context, tint))
        }

        /**
         * Gives a neutral look with the "off" background and a white icon. The refresh methods
         * never repaint MORE or FLIP, so this look lasts until the next rebuild.
         */
        fun setGhost() {
            button.setBackgroundResource(R.drawable.tuicallkit_bg_control_off)
            button.setColorFilter(ContextCompat.getColor(button.context, android.R.color.white))
        }
    }
}
