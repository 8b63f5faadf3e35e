/*
 * Builds a message list config that answers MessageListConfigProtocol members from baseConfig by
 * Kotlin delegation, while exposing delegateConfig through DelegatingMessageListConfig.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.ui.merged

import io.trtc.tuikit.chat.uikit.components.messagelist.config.DelegatingMessageListConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol

class MergedMessageDetailListConfig(
    delegateConfig: MessageListConfigProtocol,
    baseConfig: MessageListConfigProtocol
) : MessageListConfigProtocol by baseConfig, DelegatingMessageListConfig {
    /**
     * Stored from the constructor argument, so the property returns the exact instance passed in.
     */
    override val delegateConfig: MessageListConfigProtocol = delegateConfig
}
