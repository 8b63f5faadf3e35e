/*
 * Lays out, in code, a rounded horizontal card for an incoming call: the avatar, a weighted column
 * with the name and the prompt, then the reject and accept icons. The constructor only builds the
 * views. reload sets the prompt from the media type given at construction and passes the inviter
 * id from CallStore's active call to InviterProfileLoader, along with the name label and the
 * avatar view. The setOn methods attach the caller's actions: each icon has its own listener, and
 * a click anywhere else on the card goes to the expand action.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.incoming

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore

/**
 * In-app banner for an incoming call: inviter avatar and name, the audio/video prompt, and
 * reject/accept buttons. A tap elsewhere on the banner expands it to the full call screen.
 */
class IncomingBannerView(context: Context, private val mediaType: CallMediaType?) : LinearLayout(context) {
    private val avatarImage = ImageView(context)
    private val nameLabel = TextView(context)
    private val promptLabel = TextView(context)
    private val rejectButton = ImageView(context)
    private val acceptButton = ImageView(context)
    private val profileLoader = InviterProfileLoader()

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = dp(12, context)
        setPadding(pad, 0, pad, 0)
        background = GradientDrawable().apply {
            cornerRadius = dp(12, context).toFloat()
            setColor(ContextCompat.getColor(context, R.color.tuicallkit_bubble_background))
        }
        // The shadow takes its outline from the rounded GradientDrawable set just above.
        elevation = dp(8, context).toFloat()

        // Default avatar shown until the profile loader puts another image in this view.
        avatarImage.setImageResource(R.drawable.tuicallkit_default_avatar)
        avatarImage.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(avatarImage, LayoutParams(dp(48, context), dp(48, context)))

        val texts = LinearLayout(context).apply { orientation = VERTICAL }
        nameLabel.setTextColor(Color.WHITE)
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        nameLabel.maxLines = 1
        nameLabel.ellipsize = TextUtils.TruncateAt.END
        promptLabel.setTextColor(ContextCompat.getColor(context, R.color.tuicallkit_sheet_text4))
        promptLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        texts.addView(nameLabel)
        texts.addView(promptLabel)
        // Width 0 with weight 1 gives the text column all the space left by the avatar and the two
        // buttons, so a long name is cut with an ellipsis instead of pushing the buttons off the
        // card.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = pad })

        rejectButton.setImageResource(R.drawable.tuicallkit_icon_reject)
        acceptButton.setImageResource(R.drawable.tuicallkit_icon_accept)
        addView(rejectButton, LayoutParams(dp(40, context), dp(40, context)))
        addView(acceptButton, LayoutParams(dp(40, context), dp(40, context)).apply { marginStart = pad })
    }

    /** Shows the current inviter and the prompt for this call's media type. */
    fun reload() {
        // Any media type other than Video, null included, shows the audio prompt.
        promptLabel.setText(
            if (mediaType == CallMediaType.Video) R.string.tuicallkit_incoming_video
            else R.string.tuicallkit_incoming_audio
        )
        // Reads the active call at the moment reload runs, so CallStore must already hold the
        // incoming call.
        profileLoader.load(CallStore.shared.observerState.activeCall.value.inviterId, nameLabel, avatarImage)
    }

    fun setOnAccept(onAccept: () -> Unit) = acceptButton.setOnClickListener { onAccept() }

    fun setOnReject(onReject: () -> Unit) = rejectButton.setOnClickListener { onReject() }

    /**
     * Sets the card's own listener; taps on the two icons are consumed by their own listeners and
     * do not reach it.
     */
    fun setOnExpand(onExpand: () -> Unit) = setOnClickListener { onExpand() }
}
