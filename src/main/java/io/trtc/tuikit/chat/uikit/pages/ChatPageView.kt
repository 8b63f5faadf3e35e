/*
 * Lays out a chat body: the message list and a bottom overlay container share a weighted frame,
 * and the input sits below it. setup points both child views at one conversation and decides
 * whether peer typing is watched. Collection runs in a main-thread scope only while the view is
 * attached and after setup, and it is cancelled on detach or on the next setup. That scope feeds
 * chatbot state to the input and, when a typing store exists, incoming peer messages to a typing
 * flag that a 5000 ms timer on the main handler clears. Multi-select hides both the input and the
 * overlay.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.trtc.tuikit.atomicxcore.api.message.MessageEvent
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messageinput.config.ChatMessageInputConfig
import io.trtc.tuikit.chat.uikit.components.messageinput.ui.ChatbotStateObserver
import io.trtc.tuikit.chat.uikit.components.messageinput.ui.MessageInputView
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.typing.TypingMessageProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageListView
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListRuntimeEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A chat screen's body: the message list (with an optional footer view floating over its bottom)
 * above the input. While messages are multi-selected the input gives way to the list's selection
 * footer. In a one-to-one chat the peer's typing notices drive [setup]'s onTypingChanged.
 */
class ChatPageView(context: Context) : LinearLayout(context) {
    val messageListView = MessageListView(context)
    val messageInputView = MessageInputView(context)
    private val listContainer = FrameLayout(context)
    private val footerOverlayContainer = FrameLayout(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while collecting: startCollecting checks it to avoid launching twice, and
     * stopCollecting cancels it.
     */
    private var scope: CoroutineScope? = null
    /**
     * Created only when the conversation ID yields a user ID; while it is null, no typing notices
     * are watched.
     */
    private var typingStore: MessageListStore? = null
    private var onTypingChanged: ((Boolean) -> Unit)? = null
    private var isPeerTyping = false
    /**
     * The visibility the caller asked for; the overlay shows only when this is true, multi-select
     * is off and an overlay view has been set.
     */
    private var footerOverlayVisible = true
    private var multiSelect = false
    private var isSetUp = false
    /**
     * Removed and re-posted on each typing notice, so the indicator drops 5000 ms after the last
     * one.
     */
    private val typingTimeout = Runnable { setPeerTyping(false) }

    init {
        orientation = VERTICAL
        listContainer.addView(messageListView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        listContainer.addView(footerOverlayContainer, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM,
        ))
        addView(listContainer, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(messageInputView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows [conversationID], opened around [locateMessage] when given. [onTypingChanged] hears
     * the peer start and stop typing, [onInputEmptyChanged] whether the text field is empty and
     * [onTextSubmitted] each text the user sends.
     */
    fun setup(
        conversationID: String,
        locateMessage: MessageInfo? = null,
        messageListConfig: ChatMessageListConfig = ChatMessageListConfig(),
        messageInputConfig: ChatMessageInputConfig = ChatMessageInputConfig(),
        onTypingChanged: ((Boolean) -> Unit)? = null,
        onInputEmptyChanged: ((Boolean) -> Unit)? = null,
        onTextSubmitted: ((String) -> Unit)? = null,
    ) {
        // Cancels collection tied to the previous conversation before the fields it reads are
        // replaced; it restarts at the end of setup or on attach.
        stopCollecting()
        this.onTypingChanged = onTypingChanged
        // Runs after the new callback is stored, so if the peer was shown typing, only the new
        // listener hears the drop to false; any pending timeout is also removed.
        setPeerTyping(false)
        messageListView.setup(
            conversationID = conversationID,
            locateMessage = locateMessage,
            config = messageListConfig,
            onMultiSelectStateChanged = ::onMultiSelectChanged,
        )
        messageInputView.setup(
            conversationID = conversationID,
            config = messageInputConfig,
            onInputEmptyChanged = onInputEmptyChanged,
            runtimeEvents = MessageListRuntimeEvents.events,
        )
        messageInputView.onTextSubmitted = onTextSubmitted
        // A lambda rather than a value, so the input reads the chatbot's replying state at the
        // moment it asks.
        messageInputView.isChatbotReplying = { messageListView.chatbotController.state.value.isReplying }
        typingStore = if (ConversationIDUtil.userIdOrNull(conversationID) != null) MessageListStore.create(conversationID) else null
        // Resets to not selecting, which shows the input again and lets the overlay follow its own
        // flag after a re-setup.
        onMultiSelectChanged(false)
        isSetUp = true
        // When the view is not yet attached, onAttachedToWindow starts collection instead, since
        // isSetUp is now true.
        if (isAttachedToWindow) startCollecting()
    }

    fun isInMultiSelectMode(): Boolean = messageListView.isInMultiSelectMode()

    fun exitMultiSelectMode() {
        messageListView.exitMultiSelectMode()
    }

    /** [view] floats over the bottom of the list; it replaces the previous one. */
    fun setMessageListFooterOverlay(view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        // The view has just been taken off any former parent, because addView throws for a view
        // that already has one; only one overlay is kept at a time.
        footerOverlayContainer.removeAllViews()
        footerOverlayContainer.addView(view)
        applyFooterVisibility()
    }

    fun setMessageListFooterOverlayVisible(visible: Boolean) {
        footerOverlayVisible = visible
        applyFooterVisibility()
    }

    fun setOnTextMessageSentListener(listener: () -> Unit) {
        messageInputView.setOnTextMessageSentListener(listener)
    }

    private fun onMultiSelectChanged(enabled: Boolean) {
        multiSelect = enabled
        messageInputView.visibility = if (enabled) GONE else VISIBLE
        applyFooterVisibility()
    }

    private fun applyFooterVisibility() {
        footerOverlayContainer.visibility =
            if (footerOverlayVisible && !multiSelect && footerOverlayContainer.childCount > 0) VISIBLE else GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startCollecting()
    }

    override fun onDetachedFromWindow() {
        // Cancelling first means no later event can switch the indicator back on; clearing it also
        // removes the pending timeout.
        stopCollecting()
        setPeerTyping(false)
        super.onDetachedFromWindow()
    }

    private fun stopCollecting() {
        scope?.cancel()
        scope = null
    }

    private fun startCollecting() {
        // Setup and attach can both call this, so the scope check prevents a second set of
        // collectors; the isSetUp check prevents collecting before there is a conversation.
        if (scope != null || !isSetUp) return
        // SupervisorJob stops one collector's failure from cancelling the other, and
        // Main.immediate keeps the collectors on the main thread, where the views and the handler
        // are used.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        s.launch { ChatbotStateObserver(messageListView.chatbotController, messageInputView)(this) }
        // With no typing store, only the chatbot observer runs.
        val store = typingStore ?: return
        s.launch {
            store.messageEventFlow.collect { event ->
                if (event is MessageEvent.OnReceiveNewMessage) onNewMessage(event.message)
            }
        }
    }

    /** A typing notice from the peer starts (or stops) the indicator; a real message stops it. */
    private fun onNewMessage(message: MessageInfo) {
        // The user's own messages never change the peer indicator.
        if (message.isSelf) return
        val status = TypingMessageProtocol.typingStatus(message)
        // A status of 1 turns the indicator on; any other value that typingStatus returns turns it
        // off.
        setPeerTyping(status == 1)
    }

    private fun setPeerTyping(typing: Boolean) {
        // Each call cancels the pending timeout and re-arms it when typing, so repeated notices
        // keep extending the 5000 ms window. The listener below fires only when the value actually
        // changes.
        mainHandler.removeCallbacks(typingTimeout)
        if (typing) mainHandler.postDelayed(typingTimeout, TYPING_TIMEOUT_MS)
        if (isPeerTyping == typing) return
        isPeerTyping = typing
        onTypingChanged?.invoke(typing)
    }

    private companion object {
        /** A typing notice counts for this long unless another arrives. */
        const val TYPING_TIMEOUT_MS = 5_000L
    }
}
