/*
 * Builds the one-to-one settings page in code and ties it to a view model. init lays out the
 * header and rows and applies the theme current at that moment. setup creates a view model for the
 * user, fills the host button row and attaches the row listeners. bind starts coroutines that push
 * view model state into the rows. The coroutine scope lives only between attach and detach: setup
 * binds at once when the view is already attached, and otherwise onAttachedToWindow does it.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.C2CChatSettingConfig
import io.trtc.tuikit.chat.uikit.components.chatsetting.model.C2CChatSettingItemContext
import io.trtc.tuikit.chat.uikit.components.chatsetting.viewmodel.C2CChatSettingViewModel
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Settings page of a one-to-one chat: the peer's profile, send message and call buttons handed to
 * the host, remark, do-not-disturb, pin, chat background, block list, clear history and delete
 * friend. Bindings run while the view is attached.
 */
class C2CChatSettingView(context: Context) : ScrollView(context) {
    /**
     * Replaced on each setup; setBlacklist compares against it by identity to tell whether a
     * result still belongs to the current binding.
     */
    var viewModel: C2CChatSettingViewModel? = null
    /**
     * Overwritten by every setup call.
     */
    var onContactDeleted: (() -> Unit)? = null

    /**
     * A ScrollView holds a single child, so every part of the page goes into this vertical column.
     */
    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    /**
     * internal, so code elsewhere in the module can read and update these views.
     */
    internal val avatarView = Avatar(context)
    internal val nicknameTextView = TextView(context).apply { textSize = 18f; gravity = Gravity.CENTER }
    internal val idTextView = TextView(context).apply { gravity = Gravity.CENTER }
    internal val signatureTextView = TextView(context).apply { gravity = Gravity.CENTER; visibility = View.GONE }
    /**
     * Holds only the host buttons whose callback was given, each taking an equal share of the
     * width.
     */
    internal val buttonRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    internal val remarkRow = SettingRowNavigate(context)
    internal val doNotDisturbRow = SettingRowToggle(context)
    internal val pinRow = SettingRowToggle(context)
    internal val backgroundRow = SettingRowNavigate(context)
    internal val blacklistRow = SettingRowToggle(context)
    internal val clearHistoryButton = SettingRowButton(context)
    internal val deleteFriendButton = SettingRowButton(context)
    /**
     * Non-null only while bound; each bind replaces it.
     */
    private var scope: CoroutineScope? = null

    init {
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // 64 dp in pixels: at density 3 that is 192 px, with a top margin of 48 px.
        val size = (64 * resources.displayMetrics.density).toInt()
        content.addView(avatarView, LinearLayout.LayoutParams(size, size).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = size / 4
        })
        content.addView(nicknameTextView)
        content.addView(idTextView)
        content.addView(signatureTextView)
        content.addView(buttonRow)
        remarkRow.setTitle(context.getString(R.string.chat_setting_remark_name))
        doNotDisturbRow.setTitle(context.getString(R.string.chat_setting_do_not_disturb))
        pinRow.setTitle(context.getString(R.string.chat_setting_pin))
        backgroundRow.setTitle(context.getString(R.string.chat_setting_background))
        blacklistRow.setTitle(context.getString(R.string.chat_setting_blacklist))
        clearHistoryButton.text = context.getString(R.string.chat_setting_clear_history)
        deleteFriendButton.text = context.getString(R.string.chat_setting_delete_friend)
        // Added in this order, which is their order on screen.
        for (row in listOf(remarkRow, doNotDisturbRow, pinRow, backgroundRow, blacklistRow, clearHistoryButton, deleteFriendButton)) {
            content.addView(row)
        }
        // Only the theme at construction; bind collects later theme changes.
        applyThemeColors(ThemeStore.shared(context).themeState.value.currentTheme.tokens.color)
    }

    /**
     * Binds the page to [userID]. The send message and call callbacks go to the host; a call
     * button shows only with its callback, and the video call only when [config] allows it.
     * [onContactDeleted] runs after the friend has been deleted.
     */
    fun setup(
        userID: String,
        onSendMessage: (() -> Unit)?,
        onVoiceCall: (() -> Unit)?,
        onVideoCall: (() -> Unit)?,
        onContactDeleted: (() -> Unit)?,
        config: C2CChatSettingConfig,
    ) {
        this.onContactDeleted = onContactDeleted
        // A new view model for each setup; results from an older one are screened out by the
        // identity check in setBlacklist.
        val vm = C2CChatSettingViewModel(userID, MmkvChatBackgroundStore(context))
        viewModel = vm
        val item = C2CChatSettingItemContext(userID)
        // Cleared so calling setup again does not duplicate the host buttons.
        buttonRow.removeAllViews()
        addHostButton(sendMessageButtonProvider(newButton(R.string.chat_setting_send_message)), item, onSendMessage)
        addHostButton(voiceCallButtonProvider(newButton(R.string.chat_setting_voice_call)), item, onVoiceCall)
        // Video call needs both this flag and a callback; voice call and send message need only
        // their callback.
        if (config.showVideoCall) {
            addHostButton(videoCallButtonProvider(newButton(R.string.chat_setting_video_call)), item, onVideoCall)
        }
        remarkRow.setOnClickListener {
            // The dialog starts from the remark currently shown in the row.
            showTextInputDialog(context, context.getString(R.string.chat_setting_remark_name), remarkRow.valueView.text.toString(), friendRemarkSetter(vm))
        }
        doNotDisturbRow.onToggle = { vm.setNotDisturb(it) }
        pinRow.onToggle = { vm.setPinned(it) }
        // Unlike the other toggles, this handler is built from the view itself rather than from
        // vm.
        blacklistRow.onToggle = blacklistSetter(this)
        backgroundRow.setOnClickListener { showChatBackgroundChooser(context, ChatBackgroundPickerCallback(vm)) }
        // The listener goes on the view the provider returns, which need not be clearHistoryButton
        // itself.
        val clearButton = clearHistoryButtonProvider(clearHistoryButton)(item)
        clearButton.setOnClickListener {
            AtomicAlertDialog(context).init { clearHistoryDialogConfigurer(clearHistoryButton, this@C2CChatSettingView)(this) }.show()
        }
        val deleteButton = deleteFriendButtonProvider(deleteFriendButton)(item)
        deleteButton.setOnClickListener {
            AtomicAlertDialog(context).init { DeleteFriendDialogConfig(this@C2CChatSettingView, deleteFriendButton)(this) }.show()
        }
        vm.load()
        // When not yet attached, onAttachedToWindow binds this view model later.
        if (isAttachedToWindow) bind()
    }

    private fun newButton(title: Int) = SettingRowButton(context).apply { text = context.getString(title) }

    /**
     * A null action means no button, and the provider is never called.
     */
    private fun addHostButton(provider: (C2CChatSettingItemContext) -> View, item: C2CChatSettingItemContext, action: (() -> Unit)?) {
        if (action == null) return
        val button = provider(item)
        button.setOnClickListener { action() }
        // Width 0 with weight 1 splits the row evenly: three buttons take a third each.
        buttonRow.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Blocks or unblocks the peer. Results are shown only while this view still shows the view
     * model that started the change; a failed change puts the switch back.
     */
    fun setBlacklist(enabled: Boolean) {
        // Does nothing before setup.
        val model = viewModel ?: return
        model.setBlacklist(
            enabled,
            onFailure = { desc ->
                post {
                    // The switch flips back only if this view still shows the model that made the
                    // change.
                    if (viewModel === model) blacklistRow.setChecked(!enabled)
                    SetBlacklistFailureToast(this, model, enabled, desc)()
                }
            },
            onRefreshFailed = { post { SetBlacklistRefreshFailedToast(this, model)() } },
            onUnblocked = { contact, state -> post { SetBlacklistUnblockResultAction(this, model, contact, state)() } },
        )
    }

    /**
     * Callable repeatedly; host buttons are colored by walking buttonRow's children at the time of
     * the call, so buttons added later get the link color only on a later call.
     */
    fun applyThemeColors(colors: ColorTokens) {
        setBackgroundColor(colors.bgColorOperate)
        content.setBackgroundColor(colors.bgColorOperate)
        nicknameTextView.setTextColor(colors.textColorPrimary)
        idTextView.setTextColor(colors.textColorSecondary)
        signatureTextView.setTextColor(colors.textColorSecondary)
        // Navigate rows also color their value text; toggle rows only color the title.
        for (row in listOf(remarkRow, backgroundRow)) {
            row.setBackgroundColor(colors.bgColorDefault)
            row.titleView.setTextColor(colors.textColorPrimary)
            row.valueView.setTextColor(colors.textColorSecondary)
        }
        for (row in listOf(doNotDisturbRow, pinRow, blacklistRow)) {
            row.setBackgroundColor(colors.bgColorDefault)
            row.titleView.setTextColor(colors.textColorPrimary)
        }
        clearHistoryButton.setBackgroundColor(colors.bgColorDefault)
        clearHistoryButton.setTextColor(colors.textColorError)
        deleteFriendButton.setBackgroundColor(colors.bgColorDefault)
        deleteFriendButton.setTextColor(colors.textColorError)
        for (i in 0 until buttonRow.childCount) (buttonRow.getChildAt(i) as? TextView)?.setTextColor(colors.textColorLink)
    }

    /** Shows whether a chat background is set. */
    fun updateChatBackgroundRow(url: String) {
        // Only emptiness counts: an empty url shows the default label, and any other url shows the
        // custom label without the url itself.
        backgroundRow.setValue(
            context.getString(if (url.isEmpty()) R.string.chat_setting_background_default else R.string.chat_setting_background_custom)
        )
    }

    private fun bind() {
        val vm = viewModel ?: return
        // Cancels the previous scope so a setup while attached does not leave two sets of
        // collectors running.
        scope?.cancel()
        // SupervisorJob keeps one failing collector from cancelling the others; Main.immediate
        // runs them on the main thread without redispatching when already there.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s
        s.launch { bindAccountInfo(vm) }
        s.launch { bindBlacklistState(vm) }
        s.launch { bindNotDisturb(vm) }
        s.launch { bindPinned(vm) }
        s.launch { bindChatBackgroundImage(vm) }
        // collectLatest cancels an unfinished apply when a newer theme arrives.
        s.launch { ThemeStore.shared(context).themeState.collectLatest { applyThemeState(it) } }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detach cancelled the scope, so each attach binds again; bind does nothing before setup.
        bind()
    }

    override fun onDetachedFromWindow() {
        // Nulled as well as cancelled so the next bind starts a fresh scope.
        scope?.cancel()
        scope = null
        super.onDetachedFromWindow()
    }
}
