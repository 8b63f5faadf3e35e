package io.trtc.tuikit.chat.uikit.components.messagelist.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListViewModel

/** Whether a renderer's content sits in the themed bubble or draws its own shape. */
enum class BubbleStyle { DEFAULT, NONE }

/**
 * How a row around rendered content looks: [isAvatarVisible] shows avatar and sender name (false
 * makes a centred tip row), [isStatusVisible] shows the sending/failed/read indicator.
 */
data class MessageRenderConfig(
    val isAvatarVisible: Boolean,
    val isStatusVisible: Boolean,
    val bubbleStyle: BubbleStyle = BubbleStyle.DEFAULT,
)

/** What a public renderer gets to bind one message. */
class MessageRenderContext(
    val message: MessageInfo,
    val isMultiSelectMode: Boolean,
    val config: MessageListConfigProtocol,
)

/** A renderer the app registers for its custom message cards. */
interface MessageContentRenderer {
    fun getRenderConfig(): MessageRenderConfig
    fun createView(context: Context, parent: ViewGroup): View
    fun bindView(view: View, renderContext: MessageRenderContext)
    fun onViewRecycled(view: View)
}

/** A renderer of the kit itself, which may read the view model and the theme colours. */
interface MessageRenderer {
    fun getRenderConfig(): MessageRenderConfig
    fun createView(context: Context, parent: ViewGroup): View
    fun bindView(
        view: View,
        message: MessageInfo,
        viewModel: MessageListViewModel,
        config: MessageListConfigProtocol,
        colors: ColorTokens,
    )
}

/** Tags the views whose own clicks and long presses must not fall through to the row. */
object MessageListTouchTargetTags {
    const val TOUCH_TARGET = "message_list_touch_target"

    fun mark(view: View) {
        view.tag = TOUCH_TARGET
    }
}

/** Which rows need a rebind when a set of message IDs changes: those in exactly one of the sets. */
object MessageListAuxiliaryTextRefreshPolicy {
    fun changedMessageIds(previous: Set<String>, current: Set<String>): Set<String> =
        (previous - current) + (current - previous)
}
