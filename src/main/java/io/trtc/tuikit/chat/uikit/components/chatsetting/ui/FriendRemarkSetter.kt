package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel

/**
 * 好友备注修改回调。
 * 委托 VM.setFriendRemark() 更新备注。
 */
internal fun friendRemarkSetter(vm: C2CChatSettingViewModel): ((String) -> Unit) = { value ->
    vm.setFriendRemark(value)
}
