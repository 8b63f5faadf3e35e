/*
 * Keeps the header and remark row of the chat setting view in step with four account flows from
 * the view model. The flows are merged with combine, so nothing is drawn until each one has
 * emitted once. After that, a new value from any of them redraws every field.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.view.View
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

internal suspend fun C2CChatSettingView.bindAccountInfo(vm: C2CChatSettingViewModel) {
    combine(vm.nickname, vm.avatar, vm.friendRemark, vm.aboutMe) { nickname, avatar, remark, aboutMe ->
        arrayOf(nickname, avatar, remark, aboutMe)
    }.collectLatest { (nickname, avatar, remark, aboutMe) ->

        // Fall back to the user ID when no nickname is set
        val displayName = nickname.ifEmpty { vm.userID }
        nicknameTextView.text = displayName
        // The ID line is the localized label, a colon, a space and the raw ID, so ID u1 shows as
        // the label followed by ": u1".
        idTextView.text = context.getString(R.string.chat_setting_user_id) + ": ${vm.userID}"
        avatarView.setContent(Avatar.AvatarContent.Image(avatar, displayName))

        if (aboutMe.isNotEmpty()) {
            signatureTextView.visibility = View.VISIBLE
            signatureTextView.text = context.getString(R.string.chat_setting_signature_prefix) + aboutMe
        } else {
            signatureTextView.visibility = View.GONE
        }
        remarkRow.setTitle(context.getString(R.string.chat_setting_remark_name))
        remarkRow.setValue(remark)
    }
}
