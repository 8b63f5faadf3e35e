/*
 * Shows one CallParticipantView per visible call participant inside a CallGridLayout and keeps the
 * cells in step with CallStore's participant list. In init, and on every emission collected while
 * attached, the participant list goes through buildOrderedIds, which drops None-status entries and
 * picks the slot order. It then goes through applyParticipantOrder, which reuses existing cells,
 * adds new cells with a grow-in animation and shrinks departed ones out. Taps change
 * focusedUserId, and sometimes firstSlotUserId. syncFocusIndex then turns the focused id into the
 * grid's large-view index.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call.grid

import android.content.Context
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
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

class CallGridView(context: Context) : FrameLayout(context) {

    private val logger = Log.getCallLog("CallGridView")

    // Participant manager
    private val participants = ArrayList<CallParticipantView>()
    private val gridLayout: CallGridLayout
    /**
     * Started in onAttachedToWindow and cancelled in onDetachedFromWindow, so the grid only
     * follows store updates while it is attached.
     */
    private var subscribeStateJob: Job? = null

    // userId pinned to the first grid slot (empty if none)
    private var firstSlotUserId = ""
    // userId that the user has explicitly tapped to enlarge (empty if none)
    private var focusedUserId = ""

    /**
     * These four values are kept so that cells created later by createParticipantView get the same
     * avatars, icons and animation as the existing cells.
     */
    private var avatarPath = mapOf<String, String>()
    private var networkQualityIconPath = mapOf<NetworkQuality, String>()
    private var waitingAnimationPath = ""
    private var volumeLevelIconPath = mapOf<VolumeLevel, String>()

    init {
        gridLayout = CallGridLayout(context, null)
        addView(gridLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Runs before the view is attached, so the grid already has cells from the store's current
        // value before the flow collection starts.
        seedParticipants()
    }

    companion object {
        private const val GRID_TRANSITION_DURATION_MS = 250L
        private const val ZOOM_POP_DURATION_MS = 180L
    }

    private fun animateIn(view: View) {
        view.alpha = 0f
        view.scaleX = 0.5f
        view.scaleY = 0.5f
        view.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(GRID_TRANSITION_DURATION_MS)
            .start()
    }

    /**
     * Cancelling first stops a running animateIn, such as one on a participant who joined and left
     * quickly, from fighting the exit animation. The view leaves its parent only when the
     * animation ends.
     */
    private fun animateOutAndRemove(view: View) {
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .scaleX(0.5f)
            .scaleY(0.5f)
            .setDuration(GRID_TRANSITION_DURATION_MS)
            .withEndAction { (view.parent as? ViewGroup)?.removeView(view) }
            .start()
    }

    internal fun applyParticipantOrder(orderedIds: List<String>) {
        val currentIds = participants.map { it.getParticipantId() }
        // An identical order returns early, so repeated store emissions start no transition and
        // change nothing.
        if (currentIds == orderedIds) {
            return
        }

        // Must run before cells are added, removed or reordered, so ChangeBounds can capture the
        // old positions and animate the moved cells.
        beginGridTransition()

        // Departed views are collected before the list is rebuilt. They stay children of the grid
        // until their exit animation ends.
        val toRemove = participants.filter { it.getParticipantId() !in orderedIds }
        val newList = ArrayList<CallParticipantView>()
        for (id in orderedIds) {
            val existing = participants.find { it.getParticipantId() == id }
            if (existing != null) {
                newList.add(existing)
            } else {
                logger.info("add new participant=$id")
                val newView = createParticipantView(id)
                newList.add(newView)
                gridLayout.addView(newView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                animateIn(newView)
            }
        }

        participants.clear()
        participants.addAll(newList)

        for (v in toRemove) {
            logger.info("remove participant=${v.getParticipantId()}")
            participants.remove(v)
            animateOutAndRemove(v)
        }

        // A new list is passed, so later changes to participants, such as the reordering on tap,
        // do not change what the layout holds.
        gridLayout.submitOrder(ArrayList(participants))
        // Passing the current focused id as the previous one means no zoom pop plays. Only the
        // large index is corrected, for example after the focused user leaves.
        syncFocusIndex(animated = false, previousFocused = focusedUserId)
    }

    private fun beginGridTransition() {
        val transition = ChangeBounds().setDuration(GRID_TRANSITION_DURATION_MS)
        TransitionManager.beginDelayedTransition(gridLayout, transition)
    }

    /**
     * Also updates the pin and focus state as a side effect. For example, with visible ids [A,
     * self, C] and no pin, it returns [self, A, C] and pins self. After a tap pins C, later lists
     * give [C, self, A] until C leaves. With no visible ids, or an empty self id, it clears both
     * and returns an empty list.
     */
    internal fun buildOrderedIds(idStatusPairs: List<Pair<String, CallParticipantStatus>>): List<String> {
        val selfId = CallStore.shared.observerState.selfInfo.value.id
        val visiblePairs = idStatusPairs.filter { it.second != CallParticipantStatus.None }
        val incomingIds = visiblePairs.map { it.first }

        if (incomingIds.isEmpty() || selfId.isEmpty()) {
            firstSlotUserId = ""
            focusedUserId = ""
            return emptyList()
        }

        // Clear tracking IDs that have left the participant list
        if (firstSlotUserId.isNotEmpty() && firstSlotUserId !in incomingIds) {
            firstSlotUserId = ""
        }
        if (focusedUserId.isNotEmpty() && focusedUserId !in incomingIds) {
            focusedUserId = ""
        }

        // Pinned participant keeps the first slot until they leave the call
        if (firstSlotUserId.isNotEmpty()) {
            // The pinned id is in incomingIds here, because the check above cleared it otherwise.
            return listOf(firstSlotUserId) + incomingIds.filter { it != firstSlotUserId }
        }

        // No explicitly pinned participant: put self first if present
        val ordered = if (selfId in incomingIds) {
            listOf(selfId) + incomingIds.filter { it != selfId }
        } else {
            incomingIds
        }

        // Remember who occupies the first slot
        firstSlotUserId = ordered.firstOrNull().orEmpty()

        return ordered
    }

    private fun createParticipantView(id: String): CallParticipantView {
        return CallParticipantView(context, id).apply {
            setGridCell(true)
            setParticipantsAvatarLayoutParams(true, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0f)
            setParticipantsAvatar(avatarPath)
            setVolumeLevelIcons(volumeLevelIconPath)
            setNetworkQualityIcons(networkQualityIconPath)
            setWaitingAnimation(waitingAnimationPath)
            setOnClickListener { handleTapOnParticipant(id) }
        }
    }

    /**
     * With 2 to 4 cells, tapping the first cell toggles focus on it. Tapping another cell moves it
     * to slot 0, pins it and focuses it: [self, B, C] becomes [C, self, B] when C is tapped. With
     * 1 or more than 4 cells, focus toggles in place. The previous focus is captured first so that
     * syncFocusIndex can tell whether to play the pop.
     */
    private fun handleTapOnParticipant(id: String) {
        val tappedIndex = participants.indexOfFirst { it.getParticipantId() == id }
        if (tappedIndex < 0) return

        val previousFocused = focusedUserId
        when {
            participants.size in 2..4 -> {
                if (tappedIndex == 0) {
                    focusedUserId = if (focusedUserId == id) "" else id
                } else {
                    firstSlotUserId = id
                    focusedUserId = id
                    beginGridTransition()
                    val view = participants.removeAt(tappedIndex)
                    participants.add(0, view)
                    gridLayout.submitOrder(ArrayList(participants))
                }
            }
            else -> {
                focusedUserId = if (focusedUserId == id) "" else id
            }
        }

        syncFocusIndex(animated = true, previousFocused = previousFocused)
    }

    private fun playZoomPop(cellIndex: Int) {
        // The id is resolved now and the view is found again inside post, because the order may
        // change before the posted block runs. If that participant has left by then, nothing
        // plays.
        val targetId = participants.getOrNull(cellIndex)?.getParticipantId() ?: return
        gridLayout.post {
            val view = participants.find { it.getParticipantId() == targetId } ?: return@post
            view.animate().cancel()
            view.scaleX = 0.88f
            view.scaleY = 0.88f
            view.alpha = 0.6f
            view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(ZOOM_POP_DURATION_MS)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private fun seedParticipants() {
        val store = CallStore.shared
        val observerState = store.observerState
        val pairs = observerState.allParticipants.value.map { it.id to it.status }
        // If the store has no participants yet, the active call's inviter and invitees are shown
        // as Waiting, with blank ids dropped.
        val fallback = if (pairs.isEmpty()) {
            val activeCall = observerState.activeCall.value
            (listOf(activeCall.inviterId) + activeCall.inviteeIds)
                .filter { it.isNotEmpty() }
                .map { it to CallParticipantStatus.Waiting }
        } else {
            pairs
        }
        applyParticipantOrder(buildOrderedIds(fallback))
    }

    /**
     * If the focused id is not in the list, including when it is empty, DEFAULT_INDEX is used. A
     * transition starts only for animated calls that change the index. The pop plays only when
     * focus moved to a participant who is present.
     */
    private fun syncFocusIndex(animated: Boolean, previousFocused: String? = null) {
        val targetIndex = participants.indexOfFirst { it.getParticipantId() == focusedUserId }
        val previousIndex = gridLayout.showLargeViewIndex
        val resolvedIndex = if (targetIndex >= 0) targetIndex else CallGridLayout.DEFAULT_INDEX
        if (animated && previousIndex != resolvedIndex) {
            beginGridTransition()
        }
        gridLayout.showLargeViewIndex = resolvedIndex
        if (targetIndex >= 0 && previousFocused != null && previousFocused != focusedUserId) {
            playZoomPop(targetIndex)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope is created on each attach. The job is the only handle that stops collection.
        subscribeStateJob = CoroutineScope(Dispatchers.Main).launch {
            CallStore.shared.observerState.allParticipants.collect { participants ->
                val pairs = participants.map { it.id to it.status }
                val ordered = buildOrderedIds(pairs)
                applyParticipantOrder(ordered)
            }
        }
    }

    override fun onDetachedFromWindow() {
        subscribeStateJob?.cancel()
        subscribeStateJob = null
        // The loop walks backwards because removing a child shifts the indices of the ones after
        // it. A cancelled exit animation never runs its end action, so departed cells are removed
        // here. Kept cells are reset to full alpha and scale, because cancel leaves them at their
        // mid-animation values.
        for (i in gridLayout.childCount - 1 downTo 0) {
            val child = gridLayout.getChildAt(i)
            child.animate().cancel()
            if (participants.none { it === child }) {
                gridLayout.removeView(child)
            } else {
                child.alpha = 1f
                child.scaleX = 1f
                child.scaleY = 1f
            }
        }
        // The layout's geometry callback is dropped on detach.
        gridLayout.onGeometryChanged = null
        super.onDetachedFromWindow()
    }

    /**
     * This setter and the three below store the value for future cells and push it to every
     * current cell.
     */
    fun setNetworkQualityIcons(icons: Map<NetworkQuality, String>) {
        networkQualityIconPath = icons
        for (v in participants) {
            v.setNetworkQualityIcons(icons)
        }
    }

    fun setParticipantsAvatar(avatars: Map<String, String>) {
        avatarPath = avatars
        for (v in participants) {
            v.setParticipantsAvatar(avatars)
        }
    }

    fun setVolumeLevelIcons(icons: Map<VolumeLevel, String>) {
        volumeLevelIconPath = icons
        for (v in participants) {
            v.setVolumeLevelIcons(icons)
        }
    }

    fun setWaitingAnimation(path: String) {
        waitingAnimationPath = path
        for (v in participants) {
            v.setWaitingAnimation(path)
        }
    }
}
