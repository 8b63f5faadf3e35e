package com.tencent.qcloud.tuikit.tuicallkit.call.incoming

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContactLoader

/** Drives inviter name/avatar: the userID shows instantly and stays as the
 * name fallback until the contact lookup via [CallKitContactLoader] returns
 * a name. A stale lookup (a newer inviterID arrived meanwhile) never touches
 * the views. */
internal class InviterProfileLoader {
    private var requestToken = 0
    private var currentInviterID = ""

    /**
     * A blank ID changes nothing: the label and the stored inviter both stay as they were.
     */
    fun load(inviterID: String, nameLabel: TextView, avatarImageView: ImageView) {
        if (inviterID.isEmpty()) {
            return
        }
        // Same inviter as the last call: the label keeps what the lookup showed, and no new lookup
        // starts.
        if (currentInviterID == inviterID) {
            return
        }
        nameLabel.text = inviterID
        currentInviterID = inviterID
        // Each new inviter bumps the token, so a callback whose token no longer matches is
        // dropped.
        val token = ++requestToken
        CallKitContactLoader.load(listOf(inviterID)) { _, name, _, avatar: Bitmap? ->
            if (requestToken != token) {
                return@load
            }
            // A null or empty name leaves the ID shown.
            if (!name.isNullOrEmpty()) {
                nameLabel.text = name
            }
            if (avatar != null) {
                avatarImageView.setImageBitmap(avatar)
            }
        }
    }
}
