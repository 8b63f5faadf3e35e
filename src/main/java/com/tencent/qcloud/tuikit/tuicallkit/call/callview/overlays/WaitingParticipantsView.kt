package com.tencent.qcloud.tuikit.tuicallkit.call.callview.overlays

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Full-screen ringing overlay for an incoming call: an empty slot where the call view places the
 * inviter's avatar and name, the invitation prompt (with the other invitees of a group call) and
 * the reject and accept buttons.
 */
class WaitingParticipantsView(context: Context) : FrameLayout(context) {
    private val avatarSlot = View(context)
    private val promptLabel = TextView(context)
    private val membersLabel = TextView(context)
    private val rejectButton = ImageView(context)
    private val acceptButton = ImageView(context)
    private var onContentLayout: (() -> Unit)? = null

    init {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        column.addView(avatarSlot, LinearLayout.LayoutParams(dp(110, context), dp(110, context)))
        // Room for the name label the call view moves under the avatar.
        column.addView(View(context), LinearLayout.LayoutParams(1, dp(48, context)))
        promptLabel.setTextColor(Color.WHITE)
        promptLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        column.addView(promptLabel)
        membersLabel.setTextColor(0xB3FFFFFF.toInt())
        membersLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        column.addView(membersLabel)
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = dp(140, context)
        })

        val buttons = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        rejectButton.setImageResource(R.drawable.tuicallkit_icon_reject)
        acceptButton.setImageResource(R.drawable.tuicallkit_icon_accept)
        buttons.addView(rejectButton, LinearLayout.LayoutParams(dp(64, context), dp(64, context)))
        buttons.addView(acceptButton, LinearLayout.LayoutParams(dp(64, context), dp(64, context)).apply {
            marginStart = dp(96, context)
        })
        addView(buttons, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = dp(72, context)
        })
    }

    fun reload() {
        val state = CallStore.shared.observerState
        val call = state.activeCall.value
        promptLabel.setText(
            if (call.mediaType == CallMediaType.Video) R.string.tuicallkit_incoming_video
            else R.string.tuicallkit_incoming_audio
        )
        val selfId = state.selfInfo.value.id
        val others = call.inviteeIds.filter { it != selfId && it != call.inviterId }
        membersLabel.text = others.joinToString(", ")
        membersLabel.visibility = if (others.isEmpty()) GONE else VISIBLE
    }

    fun setOnAccept(onAccept: () -> Unit) = acceptButton.setOnClickListener { onAccept() }

    fun setOnReject(onReject: () -> Unit) = rejectButton.setOnClickListener { onReject() }

    fun setOnContentLayout(onLayout: () -> Unit) {
        onContentLayout = onLayout
    }

    /** Y of the avatar slot's centre in [ancestor]'s coordinates. */
    fun avatarSlotCenterYIn(ancestor: View): Float {
        val slot = IntArray(2)
        val base = IntArray(2)
        avatarSlot.getLocationInWindow(slot)
        ancestor.getLocationInWindow(base)
        return (slot[1] - base[1]) + avatarSlot.height / 2f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) onContentLayout?.invoke()
    }
}
