/*
 * Builds the call screen's top strip in code: a minimize button at the start, the duration label
 * in the middle and an invite button at the end, all in one FrameLayout. The minimize button
 * appears only after a listener is set and CallKitConfig enables the float window. The invite
 * button appears only once handleConnected has stored the connect time and CallStore's active call
 * looks like a group call. handleConnected also starts a self-reposting ticker that rewrites the
 * label each second until the view is detached. Tapping invite finds the enclosing CallView, shows
 * InviteMemberSheet in a bottom sheet and sends the picked user ids to CallStore.invite.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.top

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.CallView
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitBottomSheet
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallParams
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Top bar of the call screen: the minimize button (when the float window is enabled), the call
 * duration once connected, and, in group calls, the button that opens the invite sheet.
 */
class TopBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    private val logger = CallKitLogger.getLogger("TopBarView")
    private val minimizeButton = ImageView(context)
    private val durationLabel = TextView(context)
    private val inviteButton = ImageView(context)
    /**
     * Null until setOnMinimizeClickListener is called; while it is null the button stays invisible
     * and a click does nothing.
     */
    private var onMinimize: (() -> Unit)? = null
    /**
     * Holds elapsedRealtime at connect, or 0 while not connected; both handleConnected and
     * updateInviteVisibility test for 0.
     */
    private var connectedAt = 0L
    /**
     * Derives the time from the stored start instead of counting ticks, so a late post cannot
     * drift it. Minutes are not wrapped: 3725 s shows 62:05.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000
            durationLabel.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            // Reposts itself; only removeCallbacks in onDetachedFromWindow ends the loop.
            postDelayed(this, 1000)
        }
    }

    init {
        val size = dp(40, context)
        minimizeButton.setImageResource(R.drawable.tuicallkit_icon_expand)
        minimizeButton.setOnClickListener { onMinimize?.invoke() }
        addView(minimizeButton, LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL).apply {
            marginStart = dp(12, context)
        })
        durationLabel.setTextColor(Color.WHITE)
        durationLabel.textSize = 16f
        addView(durationLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        inviteButton.setImageResource(R.drawable.tuicallkit_icon_person)
        inviteButton.setOnClickListener { presentInviteSheet() }
        addView(inviteButton, LayoutParams(size, size, Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = dp(12, context)
        })
        minimumHeight = dp(48, context)
        // Both run here so the buttons start hidden: no listener is set yet and connectedAt is 0.
        updateMinimizeVisibility()
        updateInviteVisibility()
    }

    fun setOnMinimizeClickListener(onClick: () -> Unit) {
        onMinimize = onClick
        updateMinimizeVisibility()
    }

    fun updateMinimizeVisibility() {
        val enabled = onMinimize != null && CallKitConfig.shared.enableFloatWindow
        minimizeButton.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    /** Starts the duration timer when the call connects. */
    fun handleConnected() {
        // A repeated call returns here, so it neither resets the start time nor posts a second
        // ticker.
        if (connectedAt != 0L) return
        connectedAt = SystemClock.elapsedRealtime()
        // Must follow the assignment above, because the invite button checks connectedAt.
        updateInviteVisibility()
        // The first run shows 00:00 at once; later runs come from the ticker's own postDelayed.
        ticker.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(ticker)
        super.onDetachedFromWindow()
    }

    private fun updateInviteVisibility() {
        val call = CallStore.shared.observerState.activeCall.value
        // An empty chatGroupId with one invitee is a one-to-one call, so the button stays GONE.
        // Any group id, or two or more invitees, counts as a group.
        val group = call.chatGroupId.isNotEmpty() || call.inviteeIds.size > 1
        inviteButton.visibility = if (group && connectedAt != 0L) View.VISIBLE else View.GONE
    }

    private fun presentInviteSheet() {
        var host: View = this
        // Walks up the parents to the CallView that hosts the sheet; if a non-View parent is
        // reached first, nothing is shown.
        while (host !is CallView) host = host.parent as? View ?: return
        val content = InviteMemberSheet(context)
        val sheet = CallKitBottomSheet(context)
        content.onClose = { sheet.dismiss() }
        // An empty pick only closes the sheet and sends no invite.
        content.onInvite = { picks ->
            sheet.dismiss()
            if (picks.isNotEmpty()) invite(picks.map { it.userID })
        }
        sheet.show(host as ViewGroup, content)
    }

    private fun invite(userIds: List<String>) {
        val params = CallParams().apply {
            // The invite carries the current call's chatGroupId, which may be empty.
            chatGroupId = CallStore.shared.observerState.activeCall.value.chatGroupId
        }
        CallStore.shared.invite(userIds, params, object : CompletionHandler {
            override fun onSuccess() {}
            override fun onFailure(code: Int, desc: String) {
                // A failure is only logged; the sheet has already been dismissed and the user sees
                // nothing.
                logger.warn("invite failed: code=$code")
            }
        })
    }
}
