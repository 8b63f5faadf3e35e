/*
 * Hosts an AI assistant screen: a header with title, agent picker and call button above either an
 * empty-state message or an embedded ChatPageView bound to the selected agent's conversation.
 * Agents arrive asynchronously from the loader given to setup. reloadAgents runs from setup when
 * attached, on attach and from onPageVisible, and each result is posted back and dropped if a
 * newer fetch or a detach has bumped fetchGeneration. Calls from the header and from call messages
 * ask the optional handoff status loader whether to call a human seat, show a waiting toast, or
 * fall back. Theme colors are reapplied from ThemeStore while the view is attached.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantAgent
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantAgentLoader
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantControlMessages
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantHandoffStatusLoader
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantUsageReporter
import io.trtc.tuikit.chat.uikit.components.aiassistant.AgentWelcomeInserter
import io.trtc.tuikit.chat.uikit.components.aiassistant.audio.SystemOpusDecoder
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.AICallActivity
import io.trtc.tuikit.chat.uikit.components.common.AtomicCallEventPublisher
import io.trtc.tuikit.chat.uikit.components.messageinput.asr.RealtimeAsrAudioCapture
import io.trtc.tuikit.chat.uikit.components.messageinput.config.ChatMessageInputConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.config.CallMessageClickContext
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Until setup runs and agents load, only the header is shown, because both the empty view and the
 * chat view start hidden.
 */
class AIAssistantPageView @JvmOverloads constructor(context: Context) : FrameLayout(context) {

    private val themeStore = ThemeStore.shared(context)
    private val usageReporter = AIAssistantUsageReporter()
    /**
     * Computed once at construction. When false, the call button stays hidden and startAiVoiceCall
     * returns without doing anything.
     */
    val isVoiceCallSupported = RealtimeAsrAudioCapture.isSupported() && SystemOpusDecoder.isSupported()

    private var agentLoader: AIAssistantAgentLoader? = null
    private var handoffStatusLoader: AIAssistantHandoffStatusLoader? = null
    private var trialPrompt: AIAssistantTrialPrompt? = null
    private var quickQuestionRow: LinearLayout? = null
    /**
     * Created on attach and cancelled on detach, so theme collection only runs while the view is
     * in a window.
     */
    private var scope: CoroutineScope? = null

    private var agents: List<AIAssistantAgent> = emptyList()
    private var selectedAgent: AIAssistantAgent? = null
    /**
     * Set only after bindAgent's welcome callback has configured the chat view, and cleared when
     * the agent list is empty. Quick questions and transfer messages are silently dropped while it
     * is null.
     */
    private var boundConversationID: String? = null
    /**
     * Stale-result guard for agent loads. If fetch 1 and then fetch 2 start, only a callback
     * carrying 2 is applied. Detach also bumps it, so every pending result is ignored.
     */
    private var fetchGeneration = 0
    /**
     * Same guard for handoff status lookups. It is also bumped when a different agent is bound, so
     * a check still in flight for the previous agent is discarded.
     */
    private var callCheckGeneration = 0
    /**
     * Blocks overlapping handoff checks from repeated taps. It is cleared when the matching result
     * arrives, on detach, or when the agent changes.
     */
    private var isCheckingHandoffStatus = false

    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private val header = LayoutInflater.from(context)
        .inflate(R.layout.uikit_ai_view_header, root, false) as LinearLayout
    private val titleRow: LinearLayout = header.findViewById(R.id.uikit_ai_title_row)
    private val title: TextView = header.findViewById(R.id.uikit_ai_title)
    private val backButton: TextView = header.findViewById(R.id.uikit_ai_back)
    private val titleDropdown: ImageView = header.findViewById(R.id.uikit_ai_title_dropdown)
    private val btnCall: ImageView = header.findViewById(R.id.uikit_ai_call)
    private val btnCallButton: FrameLayout = header.findViewById(R.id.uikit_ai_call_button)
    private val callRedDot: View = header.findViewById(R.id.uikit_ai_call_red_dot)
    private val divider: View = header.findViewById(R.id.uikit_ai_header_divider)
    private val emptyView = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 15f
        setPadding(32.dp, 48.dp, 32.dp, 48.dp)
        text = context.getString(R.string.uikit_ai_agents_empty)
        visibility = GONE
    }
    internal val chatPageView = ChatPageView(context).apply { visibility = GONE }
    private val transferButton = TextView(context).apply {
        text = context.getString(R.string.uikit_ai_transfer_to_human)
        textSize = 14f
        gravity = Gravity.CENTER
        setPadding(12.dp, 6.dp, 12.dp, 6.dp)
        setOnClickListener { sendTransferToHuman() }
    }

    init {
        addView(root)
        title.text = context.getString(R.string.uikit_ai_page_title)
        titleRow.isClickable = false
        btnCallButton.visibility = GONE
        root.addView(header)
        // The empty view and the chat view both take the remaining height with weight 1.
        // onAgentsLoaded keeps at most one of them visible.
        root.addView(emptyView, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        root.addView(chatPageView, LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))

        // The bare transfer button is the default footer overlay. applyTrialPromptDecorations
        // replaces it with a scrollable row when quick questions are enabled.
        chatPageView.setMessageListFooterOverlay(transferButton)

        chatPageView.setOnTextMessageSentListener {
            usageReporter.onMessageSent()
        }
    }

    /**
     * Can be called before or after attach. If already attached it loads agents immediately;
     * otherwise onAttachedToWindow does so.
     */
    @JvmOverloads
    fun setup(
        agentLoader: AIAssistantAgentLoader,
        handoffStatusLoader: AIAssistantHandoffStatusLoader? = null,
        trialPrompt: AIAssistantTrialPrompt? = null,
    ) {
        this.agentLoader = agentLoader
        this.handoffStatusLoader = handoffStatusLoader
        this.trialPrompt = trialPrompt
        applyTrialPromptDecorations(trialPrompt)
        btnCallButton.setOnClickListener { onCallClicked() }
        titleRow.setOnClickListener { showAgentPicker() }
        // Colors are applied right away from the current theme value, because the theme collector
        // only starts once the view is attached.
        applyColors(themeStore.themeState.value.currentTheme.tokens.color)
        if (isAttachedToWindow) {
            reloadAgents()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob()).also { scope ->
            scope.launch {
                // Reapplies colors for each theme state the flow emits while the scope is alive.
                themeStore.themeState.collectLatest { state -> applyColors(state.currentTheme.tokens.color) }
            }
        }
        if (agentLoader != null) {
            reloadAgents()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Bumping both generations makes in-flight agent and handoff results stale, so their
        // posted callbacks return without touching the detached view.
        fetchGeneration++
        callCheckGeneration++
        isCheckingHandoffStatus = false
        scope?.cancel()
        scope = null
    }

    /**
     * Refreshes the agent list when the host shows this page. Does nothing before setup or while
     * detached.
     */
    fun onPageVisible() {
        if (isAttachedToWindow && agentLoader != null) {
            reloadAgents()
        }
    }

    /**
     * True only when an agent is selected and voice calls are supported. startVoiceCall still goes
     * through the handoff check in onCallClicked.
     */
    fun canStartVoiceCall(): Boolean {
        return selectedAgent != null && isVoiceCallSupported
    }

    fun startVoiceCall() {
        onCallClicked()
    }

    private fun applyTrialPromptDecorations(prompt: AIAssistantTrialPrompt?) {
        val onBack = prompt?.onBack
        val backLabel = prompt?.backLabel
        // The back button appears only when both a callback and a non-empty label are supplied.
        if (onBack != null && !backLabel.isNullOrEmpty()) {
            backButton.text = backLabel
            backButton.visibility = VISIBLE
            backButton.setOnClickListener { onBack() }
        } else {
            backButton.visibility = GONE
        }
        val banner = prompt?.headerBanner
        // The banner is inserted just below the header, and only when it has no parent yet, so a
        // repeated call does not add it twice or throw.
        if (banner != null && banner.parent == null) {
            root.addView(banner, root.indexOfChild(header) + 1)
        }
        // Quick questions are enabled by a non-empty static list or by a per-agent resolver alone,
        // even if that resolver later yields nothing.
        val isQuickQuestionEnabled = prompt != null && (
            (prompt.quickQuestions?.isNotEmpty() == true) || prompt.quickQuestionsForAgent != null
        )
        if (isQuickQuestionEnabled) {
            (transferButton.parent as? ViewGroup)?.removeView(transferButton)
            quickQuestionRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(transferButton)
            }
            setQuickQuestions(prompt?.quickQuestions ?: emptyList())
            val scroll = HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                clipToPadding = false
                setPadding(0, 0, 12.dp, 0)
                addView(quickQuestionRow)
            }
            // The width is fixed to the display width minus 12dp, not matched to the parent.
            val params = LayoutParams(resources.displayMetrics.widthPixels - 12.dp, LayoutParams.WRAP_CONTENT)
            scroll.layoutParams = params
            chatPageView.setMessageListFooterOverlay(scroll)
            applyColors(themeStore.themeState.value.currentTheme.tokens.color)
        }
    }

    /**
     * Removes only tagged chips, walking backward so removals do not shift indexes still to be
     * visited. The transfer button therefore stays first. New chips have no styling until the
     * applyColors call at the end.
     */
    private fun setQuickQuestions(questions: List<String>) {
        val row = quickQuestionRow ?: return
        for (i in row.childCount - 1 downTo 0) {
            if (row.getChildAt(i).tag == TAG_QUICK_QUESTION) row.removeViewAt(i)
        }
        for (question in questions) {
            val button = TextView(context).apply {
                text = question
                textSize = 14f
                gravity = Gravity.CENTER
                maxLines = 1
                setPadding(12.dp, 6.dp, 12.dp, 6.dp)
                tag = TAG_QUICK_QUESTION
                setOnClickListener { sendQuickQuestion(question) }
            }
            row.addView(button, LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                marginStart = 8.dp
            })
        }
        (row.parent as? HorizontalScrollView)?.scrollTo(0, 0)
        applyColors(themeStore.themeState.value.currentTheme.tokens.color)
    }

    /**
     * Sends through a MessageInputStore created for the bound conversation. Success counts toward
     * usage reporting; failure shows a toast.
     */
    private fun sendQuickQuestion(text: String) {
        val conversationID = boundConversationID ?: return
        MessageInputStore.create(conversationID).sendMessage(
            SendMessagePayload.TextSendMessagePayload(text),
            null,
            object : CompletionHandler {
                override fun onSuccess() {
                    usageReporter.onMessageSent()
                }

                override fun onFailure(code: Int, desc: String) {
                    Toast.makeText(context, R.string.uikit_ai_call_send_failed, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    private fun reloadAgents() {
        val loader = agentLoader ?: return
        val generation = ++fetchGeneration
        // The loader's result is posted to the view's message queue, and the generation check
        // there decides whether it still applies.
        loader.load { loadedAgents ->
            post {
                if (generation != fetchGeneration) return@post
                onAgentsLoaded(loadedAgents)
            }
        }
    }

    /**
     * An empty list resets the selection, title, picker, call button and chat view and shows the
     * empty message. Otherwise the previous selection is kept by id when still present, else the
     * first agent is used. For example, with "b" selected, list [a, b, c] keeps b and list [a, c]
     * picks a.
     */
    private fun onAgentsLoaded(agents: List<AIAssistantAgent>) {
        this.agents = agents
        if (agents.isEmpty()) {
            selectedAgent = null
            boundConversationID = null
            title.text = context.getString(R.string.uikit_ai_page_title)
            titleDropdown.visibility = GONE
            titleRow.isClickable = false
            btnCallButton.visibility = GONE
            updateCallRedDot()
            chatPageView.visibility = GONE
            emptyView.visibility = VISIBLE
            return
        }

        emptyView.visibility = GONE
        btnCallButton.visibility = if (isVoiceCallSupported) VISIBLE else GONE
        // The red dot depends on the call button's visibility, so it is refreshed after that
        // visibility is set.
        updateCallRedDot()
        val nextAgent = agents.firstOrNull { it.id == selectedAgent?.id } ?: agents.first()
        bindAgent(nextAgent, agents)
    }

    /**
     * Switching to a different agent invalidates any handoff check in flight. If the agent's
     * conversation is already bound and visible, only welcome insertion is attempted and the chat
     * view is not reconfigured.
     */
    private fun bindAgent(agent: AIAssistantAgent, agents: List<AIAssistantAgent>) {
        val isSameAgent = selectedAgent?.id == agent.id
        if (!isSameAgent) {
            callCheckGeneration++
            isCheckingHandoffStatus = false
        }
        selectedAgent = agent
        title.text = agent.displayName
        // A per-agent resolver result wins; otherwise the static list is used, otherwise no chips.
        trialPrompt?.quickQuestionsForAgent?.let { resolver ->
            setQuickQuestions(resolver(agent) ?: trialPrompt?.quickQuestions ?: emptyList())
        }
        titleDropdown.visibility = if (agents.size > 1) VISIBLE else GONE
        titleRow.isClickable = agents.size > 1

        if (boundConversationID == agent.conversationID && chatPageView.visibility == VISIBLE) {
            AgentWelcomeInserter.insertIfConversationEmpty(agent) {}
            return
        }
        AgentWelcomeInserter.insertIfConversationEmpty(agent) {
            // The welcome insertion completes asynchronously. If the user picked another agent
            // meanwhile, this callback returns so the chat view is not set up for the wrong
            // conversation.
            if (selectedAgent?.id != agent.id || selectedAgent?.conversationID != agent.conversationID) return@insertIfConversationEmpty
            chatPageView.setup(
                conversationID = agent.conversationID,
                messageListConfig = ChatMessageListConfig(
                    isShowLeftAvatar = false,
                    isShowRightAvatar = false,
                )
                    .addMessageExclusion { AIAssistantControlMessages.isControlMessage(it) }
                    .setEnableChatbotReplyPlaceholder(false)
                    .setCallMessageClickListener { clickContext ->
                        onCallMessageClicked(clickContext)
                        // Every call-message click is routed to onCallMessageClicked, which
                        // decides whether a call actually starts.
                        true
                    },
                messageInputConfig = ChatMessageInputConfig(
                    isShowAudio = false,
                    isShowEmoji = false,
                    isShowMore = false,
                    isShowPhotoPicker = false,
                    isShowFile = false,
                ).apply {
                    initialInputText = trialPrompt?.initialInputText
                    shouldShowSendButtonRedDot = trialPrompt?.shouldShowSendRedDot
                    onSendButtonRedDotClick = trialPrompt?.onSendRedDotClick
                },
                onInputEmptyChanged = { isEmpty ->
                    chatPageView.setMessageListFooterOverlayVisible(isEmpty)
                },
            )
            chatPageView.setMessageListFooterOverlayVisible(true)
            boundConversationID = agent.conversationID
            chatPageView.visibility = VISIBLE
        }
    }

    /**
     * The red dot is dismissed and reported even when no agent is selected. Without a handoff
     * loader the AI call starts directly. Otherwise a callable seat gets an audio call to its
     * trimmed user ID, a waiting seat gets a toast, and every other status falls back to the AI
     * call.
     */
    private fun onCallClicked() {
        if (callRedDot.visibility == View.VISIBLE) {
            callRedDot.visibility = View.GONE
            trialPrompt?.onCallRedDotClick?.invoke()
        }
        val agent = selectedAgent ?: return
        val loader = handoffStatusLoader
        if (loader == null) {
            startAiVoiceCall(agent)
            return
        }
        if (isCheckingHandoffStatus) return
        isCheckingHandoffStatus = true
        val generation = ++callCheckGeneration
        loader.load { status ->
            post {
                if (generation != callCheckGeneration) return@post
                isCheckingHandoffStatus = false
                // The result is also ignored if the view was detached or the selected agent
                // changed while the lookup ran.
                if (!isAttachedToWindow || selectedAgent?.id != agent.id) return@post
                when {
                    status.isSeatCallable -> {
                        AtomicCallEventPublisher.publishStartCall(
                            listOf(status.seatImUserId.trim()),
                            "audio",
                            null,
                        )
                    }
                    status.isWaitingForSeat -> {
                        Toast.makeText(context, R.string.uikit_ai_call_handoff_waiting, Toast.LENGTH_SHORT).show()
                    }
                    else -> startAiVoiceCall(agent)
                }
            }
        }
    }

    /**
     * Handles call messages in the chat history. A call starts only for a callable seat, through
     * the click context. A missing loader, or a status that is neither callable nor waiting, shows
     * the handoff-required toast instead of an AI call.
     */
    private fun onCallMessageClicked(clickContext: CallMessageClickContext) {
        val agent = selectedAgent ?: return
        val loader = handoffStatusLoader
        if (loader == null) {
            Toast.makeText(context, R.string.uikit_ai_call_handoff_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (isCheckingHandoffStatus) return
        isCheckingHandoffStatus = true
        val generation = ++callCheckGeneration
        loader.load { status ->
            post {
                if (generation != callCheckGeneration) return@post
                isCheckingHandoffStatus = false
                if (!isAttachedToWindow || selectedAgent?.id != agent.id) return@post
                when {
                    status.isSeatCallable -> clickContext.startCall(status.seatImUserId)
                    status.isWaitingForSeat -> {
                        Toast.makeText(context, R.string.uikit_ai_call_handoff_waiting, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(context, R.string.uikit_ai_call_handoff_required, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Per-agent call UI options take precedence over the generic ones. Without a trial prompt the
     * options are null.
     */
    private fun startAiVoiceCall(agent: AIAssistantAgent) {
        if (!isVoiceCallSupported) return
        usageReporter.onVoiceEntered()
        val callUiOptions = trialPrompt?.let { prompt ->
            prompt.callUiOptionsForAgent?.invoke(agent) ?: prompt.callUiOptions
        }
        AICallActivity.start(context, agent.imUserId, callUiOptions)
    }

    /**
     * Sends a fixed text message to the bound conversation, with the same reporting and failure
     * toast as quick questions.
     */
    private fun sendTransferToHuman() {
        val conversationID = boundConversationID ?: return
        MessageInputStore.create(conversationID).sendMessage(
            SendMessagePayload.TextSendMessagePayload("转人工"),
            null,
            object : CompletionHandler {
                override fun onSuccess() {
                    usageReporter.onMessageSent()
                }

                override fun onFailure(code: Int, desc: String) {
                    Toast.makeText(context, R.string.uikit_ai_call_send_failed, Toast.LENGTH_SHORT).show()
                }
            },
        )
    }

    private fun showAgentPicker() {
        // The picker opens only with two or more agents. A pick goes through bindAgent, which
        // leaves the chat view alone if that conversation is already shown.
        if (agents.size <= 1) return
        PopupMenuHelper(context).show(
            anchor = titleRow,
            items = agents.map { agent ->
                PopupMenuItem(agent.displayName, {
                    bindAgent(agent, agents)
                })
            },
        )
    }

    /**
     * Reached from setup, decorations, setQuickQuestions and the theme collector. Drawables are
     * rebuilt on each call, and only chips tagged as quick questions get link colors.
     */
    internal fun applyColors(colors: ColorTokens) {
        root.setBackgroundColor(colors.bgColorDefault)
        header.setBackgroundColor(colors.bgColorOperate)
        title.setTextColor(colors.textColorPrimary)
        titleDropdown.setColorFilter(colors.textColorPrimary)
        btnCall.setColorFilter(colors.textColorPrimary)
        callRedDot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colors.textColorError)
        }
        // The red dot's visibility is rechecked here because the prompt's callback may now give a
        // different answer.
        updateCallRedDot()
        divider.setBackgroundColor(colors.strokeColorPrimary)
        emptyView.setTextColor(colors.textColorSecondary)
        transferButton.setTextColor(colors.textColorPrimary)
        transferButton.background = GradientDrawable().apply {
            cornerRadius = 16.dp.toFloat()
            setColor(colors.bgColorOperate)
            // 1.dp truncates to 0 on densities below 1 (0.75 gives 0), so the stroke is kept at
            // least 1 pixel wide.
            setStroke(1.dp.coerceAtLeast(1), colors.strokeColorPrimary)
        }
        backButton.setTextColor(colors.textColorPrimary)
        val count = quickQuestionRow?.childCount ?: 0
        for (i in 0 until count) {
            val btn = quickQuestionRow?.getChildAt(i) as? TextView ?: continue
            if (btn.tag == TAG_QUICK_QUESTION) {
                btn.setTextColor(colors.textColorLink)
                btn.background = GradientDrawable().apply {
                    cornerRadius = 16.dp.toFloat()
                    setColor(colors.bgColorOperate)
                    setStroke(1.dp.coerceAtLeast(1), colors.textColorLink)
                }
            }
        }
    }

    /**
     * Shown only while the call button is visible and the prompt's callback returns true. The
     * callback is evaluated on every update.
     */
    private fun updateCallRedDot() {
        val shouldShow = btnCallButton.visibility == VISIBLE &&
            trialPrompt?.shouldShowCallRedDot?.invoke() == true
        callRedDot.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Truncates toward zero: 12.dp at density 2.625 is 31.5, which becomes 31.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    private companion object {
        // Separates quick question chips from the transfer button that shares their row, both when
        // clearing chips and when coloring them.
        const val TAG_QUICK_QUESTION = "uikit_ai_quick_question"
    }
}
