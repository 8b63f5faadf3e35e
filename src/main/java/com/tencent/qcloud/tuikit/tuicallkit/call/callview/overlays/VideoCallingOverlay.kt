package com.tencent.qcloud.tuikit.tuicallkit.call.callview.overlays

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContactLoader
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * Overlay of an outgoing 1:1 video call while it rings: the callee's avatar and name with the
 * calling status over the local preview, which is covered while the camera is off.
 */
class VideoCallingOverlay(context: Context) : FrameLayout(context) {
    private val cameraOffCover = FrameLayout(context)
    private val avatarImage = ImageView(context)
    private val nameLabel = TextView(context)
    private val statusLabel = TextView(context)

    init {
        cameraOffCover.setBackgroundColor(ContextCompat.getColor(context, R.color.tuicallkit_audio_background_bottom))
        cameraOffCover.visibility = GONE
        addView(cameraOffCover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val peer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        avatarImage.setImageResource(R.drawable.tuicallkit_default_avatar)
        peer.addView(avatarImage, LinearLayout.LayoutParams(dp(96, context), dp(96, context)))
        nameLabel.setTextColor(Color.WHITE)
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        peer.addView(nameLabel)
        statusLabel.setTextColor(0xB3FFFFFF.toInt())
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        statusLabel.setText(R.string.tuicallkit_call_calling)
        peer.addView(statusLabel)
        addView(peer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply {
            topMargin = dp(140, context)
        })
    }

    fun reload() {
        val peerId = CallStore.shared.observerState.activeCall.value.inviteeIds.firstOrNull() ?: return
        nameLabel.text = peerId
        CallKitContactLoader.load(listOf(peerId)) { _, nickname, _, avatar ->
            if (!nickname.isNullOrEmpty()) nameLabel.text = nickname
            if (avatar != null) avatarImage.setImageBitmap(avatar)
        }
    }

    fun setCameraOff(off: Boolean) {
        cameraOffCover.visibility = if (off) VISIBLE else GONE
    }
}
