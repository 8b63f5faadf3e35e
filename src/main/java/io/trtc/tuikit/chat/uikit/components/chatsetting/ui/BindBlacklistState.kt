package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * 黑名单状态绑定。
 * 合并监听 VM.isInBlacklist 和 VM.isLoading，同步到 SettingRowToggle 的 checked 和 loading 状态。
 * isInBlacklist 变化 → 更新开关勾选状态
 * isLoading 变化 → 更新开关 loading 状态
 */
internal suspend fun C2CChatSettingView.bindBlacklistState(vm: C2CChatSettingViewModel) {
    // Emits nothing until both flows have a value; after that, a change to either re-sends the
    // pair, so checked and loading are set together.
    combine(vm.isInBlacklist, vm.isLoading) { blacklisted, loading ->
        blacklisted to loading
    }.collectLatest { (blacklisted, loading) ->
        blacklistRow.setChecked(blacklisted)
        blacklistRow.setLoading(loading)
    }
}
