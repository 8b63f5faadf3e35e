/*
 * Shared empty lambda for any place that requires a text-send completion but has nothing to do
 * afterwards.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.viewmodel

internal val OnTextMessageSent: () -> Unit = {
        // 消息发送后的回调，此处无操作
    }
