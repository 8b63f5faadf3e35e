/*
 * Manages the one layout child (Float, Pip or Grid) that fills a CallCoreView, and passes
 * customization maps on to whichever layout views are held. initView chooses Grid for a call with
 * a chat group or more than one invitee, and Float otherwise. Each setter first stores its value
 * on the core view, so setLayoutTemplateInternal can configure a layout it builds later from
 * avatarsPath, the icon maps and waitingAnimationPath. subscribeTemplateSwitch collects activeCall
 * on the main dispatcher and calls setLayoutTemplateInternal when the call type changes. It tracks
 * the observed call in templateObservedCallId and the last one-to-one decision in
 * templateWasOneToOne.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call

import androidx.constraintlayout.widget.ConstraintLayout
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.NetworkQuality
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.api.view.CallLayoutTemplate
import io.trtc.tuikit.atomicxcore.api.view.VolumeLevel
import io.trtc.tuikit.atomicxcore.impl.view.call.float_.CallFloatView
import io.trtc.tuikit.atomicxcore.impl.view.call.grid.CallGridView
import io.trtc.tuikit.atomicxcore.impl.view.call.pip.CallPipView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reads the active call once and attaches the first layout. For example, an empty chatGroupId with
 * one invitee gives Float, while two invitees or any non-empty chatGroupId gives Grid. Setting
 * currentLayoutTemplate lets later switches detect that the template is already attached.
 */
fun CallCoreView.initView() {
    val activeCall = CallStore.shared.observerState.activeCall.value
    logger.info("init callCoreView: inviterId=${activeCall.inviterId}, inviteeIds=${activeCall.inviteeIds}, mediaType=${activeCall.mediaType}")
    val layoutParams = ConstraintLayout.LayoutParams(
        ConstraintLayout.LayoutParams.MATCH_PARENT,
        ConstraintLayout.LayoutParams.MATCH_PARENT
    )
    val isMultiPartyCall = activeCall.chatGroupId.isNotEmpty() || activeCall.inviteeIds.size > 1
    if (isMultiPartyCall) {
        callGridView = CallGridView(context)
        addView(callGridView, layoutParams)
        currentLayoutTemplate = CallLayoutTemplate.Grid
        return
    }
    callFloatView = CallFloatView(context)
    addView(callFloatView, layoutParams)
    currentLayoutTemplate = CallLayoutTemplate.Float
}

/**
 * Rebuilds the layout child from scratch. It first applies the Float rule and the same-template
 * check, then removes every child and attaches a new view of the requested type, configured from
 * the values the setters stored.
 */
fun CallCoreView.setLayoutTemplateInternal(template: CallLayoutTemplate) {
    logger.info("setLayoutTemplate layout=$template")
    val layoutParams = ConstraintLayout.LayoutParams(
        ConstraintLayout.LayoutParams.MATCH_PARENT,
        ConstraintLayout.LayoutParams.MATCH_PARENT
    )
    val activeCall = CallStore.shared.observerState.activeCall.value
    val isMultiPartyCall = activeCall.chatGroupId.isNotEmpty() || activeCall.inviteeIds.size > 1
    val isSelfWaiting = CallStore.shared.observerState.selfInfo.value.status == CallParticipantStatus.Waiting
    // Float is refused for a multi-party call only while the local user is not Waiting. A waiting
    // invitee of a group call can still be moved to Float.
    if (template == CallLayoutTemplate.Float && isMultiPartyCall && !isSelfWaiting) {
        logger.error("setLayoutTemplate fail. The Float layout type only supports a single invited participant.")
        return
    }
    // This check comes after the Float rule, so a repeated request neither rebuilds the child nor
    // resets its state.
    if (currentLayoutTemplate == template) {
        logger.warn("setLayoutTemplate ignored, layout=$template already attached")
        return
    }
    // Only one template view is attached at a time, and each switch creates a new instance instead
    // of reusing an earlier one.
    removeAllViews()
    when (template) {
        // The three templates receive different settings: Float gets only avatars, Pip adds volume
        // and network icons, and Grid also gets the waiting animation.
        CallLayoutTemplate.Float -> {
            callFloatView = CallFloatView(context)
            callFloatView?.setParticipantsAvatar(avatarsPath)
            addView(callFloatView, layoutParams)
            currentLayoutTemplate = CallLayoutTemplate.Float
        }

        CallLayoutTemplate.Pip -> {
            callPipView = CallPipView(context)
            callPipView?.setParticipantsAvatar(avatarsPath)
            callPipView?.setVolumeLevelIcons(volumeLevelIconPath)
            callPipView?.setNetworkQualityIcons(networkQualityIconPath)
            addView(callPipView, layoutParams)
            currentLayoutTemplate = CallLayoutTemplate.Pip
        }

        CallLayoutTemplate.Grid -> {
            callGridView = CallGridView(context)
            callGridView?.setWaitingAnimation(waitingAnimationPath)
            callGridView?.setParticipantsAvatar(avatarsPath)
            callGridView?.setVolumeLevelIcons(volumeLevelIconPath)
            callGridView?.setNetworkQualityIcons(networkQualityIconPath)
            addView(callGridView, layoutParams)
            currentLayoutTemplate = CallLayoutTemplate.Grid
        }
    }
}

/**
 * The map is stored before it is forwarded so that a template created later picks it up. Float
 * views are not given network icons.
 */
fun CallCoreView.setNetworkQualityIconsInternal(icons: Map<NetworkQuality, String>) {
    networkQualityIconPath = icons
    callPipView?.setNetworkQualityIcons(icons)
    callGridView?.setNetworkQualityIcons(icons)
}

/**
 * Every held layout view receives the avatar map, including ones that are no longer attached.
 */
fun CallCoreView.setParticipantAvatarsInternal(avatars: Map<String, String>) {
    avatarsPath = avatars
    callFloatView?.setParticipantsAvatar(avatars)
    callGridView?.setParticipantsAvatar(avatars)
    callPipView?.setParticipantsAvatar(avatars)
}

/**
 * As with network icons, only Pip and Grid views use volume icons.
 */
fun CallCoreView.setVolumeLevelIconsInternal(icons: Map<VolumeLevel, String>) {
    volumeLevelIconPath = icons
    callPipView?.setVolumeLevelIcons(icons)
    callGridView?.setVolumeLevelIcons(icons)
}

/**
 * Only the Grid layout shows a waiting animation.
 */
fun CallCoreView.setWaitingAnimationInternal(path: String) {
    waitingAnimationPath = path
    callGridView?.setWaitingAnimation(path)
}

// Watches CallStore.activeCall and keeps the layout template in sync with
// whether the call is one-to-one (Float) or multi-party (Grid). The decision
// is tracked per callId; a new call resets the tracking.
fun CallCoreView.subscribeTemplateSwitch() {
    // The previous collector is cancelled so that repeated subscriptions never leave two
    // collectors switching layouts.
    templateSwitchJob?.cancel()
    // This runs on the main dispatcher because every branch may add or remove views. The job is
    // kept so it can be cancelled later.
    templateSwitchJob = CoroutineScope(Dispatchers.Main).launch {
        CallStore.shared.observerState.activeCall.collect { activeCall ->
            if (activeCall.callId.isEmpty()) {
                templateObservedCallId = ""
                templateWasOneToOne = null
                return@collect
            }
            // When a different callId arrives, the last decision is set to null, so the branch
            // below treats this emission as the first one for that call.
            if (templateObservedCallId != activeCall.callId) {
                templateObservedCallId = activeCall.callId
                templateWasOneToOne = null
            }
            // This is the negation of the multi-party test used in initView and
            // setLayoutTemplateInternal.
            val isOneToOne =
                activeCall.chatGroupId.isEmpty() && activeCall.inviteeIds.size <= 1
            val wasOneToOne = templateWasOneToOne
            templateWasOneToOne = isOneToOne
            // On the first emission the layout is only corrected. Grid becomes Float for a
            // one-to-one call, and Float becomes Grid only if the local user has already accepted.
            // A waiting invitee of a group call therefore stays on Float.
            if (wasOneToOne == null) {
                // First emission for this call: apply the layout that matches
                // the current call type.
                if (isOneToOne && currentLayoutTemplate == CallLayoutTemplate.Grid) {
                    setLayoutTemplateInternal(CallLayoutTemplate.Float)
                } else if (!isOneToOne && currentLayoutTemplate == CallLayoutTemplate.Float &&
                    CallStore.shared.observerState.selfInfo.value.status == CallParticipantStatus.Accept
                ) {
                    setLayoutTemplateInternal(CallLayoutTemplate.Grid)
                }
                return@collect
            }
            // After the first emission, only a change in call type triggers a switch. For example,
            // inviteeIds growing from one to two flips isOneToOne from true to false.
            if (wasOneToOne == isOneToOne) {
                return@collect
            }
            // Never override Pip.
            if (currentLayoutTemplate == CallLayoutTemplate.Pip) {
                return@collect
            }
            // Already on Grid: do not downgrade to Float.
            if (isOneToOne && currentLayoutTemplate == CallLayoutTemplate.Grid) {
                return@collect
            }
            // Unlike the first-emission branch, a switch to Grid here does not check the local
            // user's status.
            setLayoutTemplateInternal(if (isOneToOne) CallLayoutTemplate.Float else CallLayoutTemplate.Grid)
        }
    }
}
