/*
 * Merges thirteen view-model flows into one signal and calls refreshViewState on each emission,
 * suspending the caller while collecting.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.GroupChatSettingViewModel

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

// Refreshes the view whenever any of the observed group settings changes.
internal suspend fun GroupChatSettingView.observeGroupState(vm: GroupChatSettingViewModel) {
    // combine emits nothing until every one of the thirteen flows has emitted once, then emits on
    // any later change; the empty transform drops the values.
    combine<Any?, Unit>(
        vm.groupName,
        vm.avatarURL,
        vm.notification,
        vm.groupType,
        vm.selfRole,
        vm.joinGroupApprovalType,
        vm.inviteToGroupApprovalType,
        vm.selfNameCard,
        vm.memberCount,
        vm.memberList,
        vm.isNotDisturb,
        vm.isPinned,
        vm.chatBackgroundImageUri
    ) { }
        .collectLatest {
            // collectLatest cancels a refresh still suspended when a newer change arrives.
            refreshViewState()
        }
}
