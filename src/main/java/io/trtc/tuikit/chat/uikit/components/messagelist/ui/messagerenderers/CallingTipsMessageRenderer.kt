/*
 * Renders a call-tips message as a centered, full-width TextView. createView builds the view, and
 * bindView casts it back to TextView, so it expects views this renderer created. bindView parses
 * the call data with CallMessageParser and shows its display string in the secondary text color.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallMessageParser
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.getCallMessageDisplayString
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListViewModel

class CallingTipsMessageRenderer : MessageRenderer {

    override fun getRenderConfig(): MessageRenderConfig =
        MessageRenderConfig(false, false)

    override fun createView(context: Context, parent: ViewGroup): View {
        val textView = TextView(context).apply {
            textSize = 14f
            gravity = Gravity.CENTER
            // Converts 10 dp to pixels, so a density of 2.0 gives 20 px on every side.
            val padding = (10 * context.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return textView
    }

    override fun bindView(
        view: View,
        message: MessageInfo,
        viewModel: MessageListViewModel,
        config: MessageListConfigProtocol,
        colors: ColorTokens
    ) {
        val textView = view as TextView
        val callMessageModel = CallMessageParser.parse(message)
        // When parsing fails, the text is cleared so a recycled view does not keep the previous
        // message's call text, and the color is left unchanged.
        if (callMessageModel == null) {
            textView.text = ""
            return
        }

        val context = textView.context
        textView.text = getCallMessageDisplayString(context, message, callMessageModel)
        // The color is applied on every successful bind because it comes from the caller's theme
        // tokens.
        textView.setTextColor(colors.textColorSecondary)
    }
}
