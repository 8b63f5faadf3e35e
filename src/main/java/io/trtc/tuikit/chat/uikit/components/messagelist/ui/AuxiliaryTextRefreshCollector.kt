/*
 * Diffs each new set of message IDs whose auxiliary text is hidden against the previous set and
 * posts a refresh for the changed ones.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import kotlin.jvm.internal.Ref

/**
 * 收集辅助文本隐藏状态发生变化的消息ID，并请求 UI 刷新。
 */
internal class AuxiliaryTextRefreshCollector(
    private val previousHiddenAuxiliaryTextMessageIds: Ref.ObjectRef<Set<String>>,
    private val view: MessageListView,
) : (Set<String>) -> Unit {
    /**
     * 处理:AuxiliaryTextHiddenMessageIds->MessageListAuxiliaryTextRefreshPolicy.changedMessageIds。
     */
    override fun invoke(
        value: Set<String>,
    ) {
        val changed = MessageListAuxiliaryTextRefreshPolicy.changedMessageIds(
            previous = previousHiddenAuxiliaryTextMessageIds.element,
            current = value,
        )
        // Stored before the refresh so the next call diffs against this set, not an older one.
        previousHiddenAuxiliaryTextMessageIds.element = value
        view.postRefreshMessages(changed)
    }
}
