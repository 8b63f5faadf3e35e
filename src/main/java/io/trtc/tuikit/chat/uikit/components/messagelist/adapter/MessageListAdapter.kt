/*
 * MessageListAdapter turns a list of MessageInfo, ordered newest first, into chat rows. Each row
 * is a MessageItemView whose view hierarchy is built once in onCreateViewHolder and kept in the
 * Holder. onBindViewHolder also passes the next item, the older message, so bind can decide
 * whether to show a time line. bind then sets the row in a fixed order: time and tip line, side
 * and avatars, bubble content, status, quote, auxiliary text and reactions. The bubble content
 * view is swapped only when its kind key changes. Taps and long presses go out through
 * MessageRowListener, and reaction toggles go to the view model.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist.adapter

import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MergedMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.chatbot.ChatbotMessageProtocol
import io.trtc.tuikit.chat.uikit.components.common.RtlUtils
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageBubbleBackground
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageListConfigProtocol
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.BubbleStyle
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers.CallingTipsMessageRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers.MarkdownLinkTouchListener
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.messagerenderers.MarkdownMessageHelper
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallMessageParser
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.MessageListMessageSummaryFormatter
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.getSenderDisplayName
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MESSAGE_AGGREGATION_TIME
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListViewModel
import io.trtc.tuikit.chat.uikit.components.widgets.Avatar
import org.json.JSONObject
import java.util.Date

/** What the rows ask of the list around them. */
internal interface MessageRowListener {
    /**
     * Content clicks and long clicks receive the message from viewModel.latestMessage, while
     * resend, read-receipt and reaction-detail calls receive the message exactly as it was bound.
     */
    fun onContentClick(message: MessageInfo, view: View)
    fun onContentLongClick(message: MessageInfo, anchor: View)
    /**
     * The adapter passes the sender's userID here, or an empty string when the message has no
     * sender or the sender has no userID.
     */
    fun onAvatarClick(userID: String)
    fun onResendClick(message: MessageInfo)
    fun onReadReceiptClick(message: MessageInfo)
    fun onReactionDetail(message: MessageInfo)
    fun onAuxiliaryTextLongClick(message: MessageInfo, text: String)
}

/** The rows of the list, newest first (the list is laid out reversed). */
internal class MessageListAdapter(
    private val viewModel: MessageListViewModel,
    private val config: MessageListConfigProtocol,
    private val isGroup: Boolean,
    private val listener: MessageRowListener,
) : ListAdapter<MessageInfo, MessageListAdapter.Holder>(Diff) {
    /**
     * A single instance serves every row, and it is used only for call records in group chats.
     */
    private val callRenderer = CallingTipsMessageRenderer()

    /**
     * contentKey names the kind of view now inside the bubble, such as "text", "image", "call-tip"
     * or "custom:<businessID>". A rebind with the same key reuses contentView instead of building
     * a new one.
     */
    class Holder(val messageItemView: MessageItemView, val views: MessageItemViewHierarchy) : RecyclerView.ViewHolder(messageItemView) {
        var contentKey: String? = null
        var contentView: View? = null
        // This is set only when contentView came from a custom renderer, so that renderer can be
        // told when its view leaves the row.
        var customRenderer: MessageContentRenderer? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val itemView = MessageItemView(parent.context)
        itemView.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        // The hierarchy is built once per row view, so bind only toggles visibility and rebuilds
        // nothing except the bubble content.
        val views = itemView.buildMessageItemViewHierarchy(config, parent.resources.displayMetrics.density, false)
        // The builder makes the reaction bar without a parent: it goes above the footer.
        views.rightVerticalContainer.addView(
            views.messageReactionAreaView,
            views.rightVerticalContainer.indexOfChild(views.messageFooterTextView),
        )
        return Holder(itemView, views)
    }

    /**
     * Only content made by a custom renderer gets the recycle callback, because built-in text and
     * image views have no renderer to notify.
     */
    override fun onViewRecycled(holder: Holder) {
        holder.contentView?.let { holder.customRenderer?.onViewRecycled(it) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = getItem(position)
        // Because the list runs newest first, position + 1 is the older neighbour. The oldest
        // loaded item has no neighbour, so it always gets a time line when time lines are on.
        val older = if (position + 1 < itemCount) getItem(position + 1) else null
        bind(holder, message, older)
    }

    private fun bind(holder: Holder, message: MessageInfo, older: MessageInfo?) {
        val v = holder.views
        val context = holder.itemView.context
        val colors = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
        val density = context.resources.displayMetrics.density
        val isRtl = RtlUtils.isLocaleRtl(context)
        // Each row gets half of cellSpacing above and below, so two rows end up a full cellSpacing
        // apart. For example, cellSpacing 16 at density 2 gives 16 px on each side and 32 px
        // between rows.
        holder.itemView.setPadding(
            holder.itemView.paddingLeft,
            (config.cellSpacing * density / 2).toInt(),
            holder.itemView.paddingRight,
            (config.cellSpacing * density / 2).toInt(),
        )

        // Time line above the first message of each period.
        val timestamp = message.timestamp ?: 0L
        // A missing or zero timestamp never shows a time. An older message with no timestamp
        // counts as 0, so the gap becomes the message's own timestamp.
        val showTime = config.isShowTimeMessage && timestamp > 0L &&
            (older == null || timestamp - (older.timestamp ?: 0L) > MESSAGE_AGGREGATION_TIME)
        v.notifyTitleView.setTextColor(colors.textColorSecondary)
        v.notifyTitleView.visibility = if (showTime) View.VISIBLE else View.GONE
        // Timestamps are in seconds, so they are multiplied by 1000 to get the milliseconds that
        // Date expects.
        if (showTime) v.notifyTitleView.text = DateFormat.format("yyyy-MM-dd HH:mm", Date(timestamp * 1000))

        // Recalled messages and tips are one centred line.
        val tipText = when {
            // The recalled check runs first, so a recalled tip message shows the recall text and
            // not the group-tips text.
            message.status == MessageStatus.REVOKED -> if (message.isSentBySelf) {
                context.getString(R.string.message_list_recalled_by_self)
            } else {
                context.getString(R.string.message_list_recalled_by_other, getSenderDisplayName(message))
            }
            message.messageType == MessageType.TIPS -> context.getString(R.string.message_list_group_tips)
            else -> null
        }
        // A tip row uses the time line view and puts the tip under the time when both apply. It
        // returns before content, status, quote and reactions are bound, and it leaves the
        // holder's content view in place for the next bind.
        if (tipText != null) {
            v.notifyTitleView.visibility = View.VISIBLE
            v.notifyTitleView.text = if (showTime) "${v.notifyTitleView.text}\n$tipText" else tipText
            v.messageContentContainer.visibility = View.GONE
            v.systemLeadingIconView.visibility = View.GONE
            return
        }
        v.messageContentContainer.visibility = View.VISIBLE

        // This is null for messages that are not custom, for custom data without a businessID, and
        // for businessIDs with no registered renderer.
        val customEntry = customRendererKey(message)?.let { config.customMessageRenderers[it] }
        val callModel = CallMessageParser.parse(message)
        // The render config is chosen in this order: a custom renderer first, then a call record
        // in a group chat, then a default config.
        val renderConfig = when {
            customEntry != null -> customEntry.renderer.getRenderConfig()
            callModel != null && isGroup -> callRenderer.getRenderConfig()
            else -> MessageRenderConfig(true, true)
        }
        val left = MessageStatusLayoutPolicy.isLeftAligned(config.alignment, message.isSentBySelf, isRtl)
        // A render config that hides the avatar marks a centred row with no avatars, no sender
        // name and no bubble background.
        val isTipRow = !renderConfig.isAvatarVisible

        // Multi-select check mark.
        val multiSelect = viewModel.isMultiSelectMode.value
        v.systemLeadingIconView.visibility = if (multiSelect) View.VISIBLE else View.GONE
        v.systemLeadingIconView.setImageResource(
            if (viewModel.isSelected(message)) R.drawable.message_list_ic_checked else R.drawable.message_list_ic_unchecked,
        )

        // Side, avatars and sender name.
        v.messageContentContainer.gravity = when {
            isTipRow -> Gravity.CENTER_HORIZONTAL
            left -> Gravity.LEFT
            else -> Gravity.RIGHT
        }
        v.rightVerticalContainer.gravity = if (left) Gravity.LEFT else Gravity.RIGHT
        v.messageBubbleHorizontalContainer.gravity = Gravity.BOTTOM or (if (left) Gravity.LEFT else Gravity.RIGHT)
        val senderID = message.from?.userID.orEmpty()
        // At most one avatar is shown per row, on the side the message is aligned to, and only if
        // that side's avatar option is on.
        bindAvatar(v.leftAvatarView, message, !isTipRow && left && config.isShowLeftAvatar)
        bindAvatar(v.rightAvatarView, message, !isTipRow && !left && config.isShowRightAvatar)
        v.leftAvatarView.setOnClickListener { listener.onAvatarClick(senderID) }
        v.rightAvatarView.setOnClickListener { listener.onAvatarClick(senderID) }
        // Sender names appear only on left-aligned rows in group chats.
        val showName = !isTipRow && isGroup && left && config.isShowSenderName
        v.messageSenderNameView.visibility = if (showName) View.VISIBLE else View.GONE
        v.messageSenderNameView.text = getSenderDisplayName(message)
        v.messageSenderNameView.setTextColor(colors.textColorSecondary)
        // Indicator sits on the bubble's inner side.
        v.messageBubbleHorizontalContainer.removeView(v.messageBubbleIndicatorView)
        v.messageBubbleHorizontalContainer.addView(v.messageBubbleIndicatorView, if (left) 1 else 0)

        // Content.
        val key = customEntry?.let { "custom:" + customRendererKey(message) }
            ?: if (callModel != null && isGroup) "call-tip" else contentKind(message)
        // When the kind changes, the old custom renderer is told first, then the bubble is emptied
        // and the new view is created. When the kind is the same, the existing view is only
        // rebound.
        if (holder.contentKey != key) {
            holder.contentView?.let { holder.customRenderer?.onViewRecycled(it) }
            v.messageBubbleContentContainer.removeAllViews()
            val created = when {
                customEntry != null -> customEntry.renderer.createView(context, v.messageBubbleContentContainer)
                key == "call-tip" -> callRenderer.createView(context, v.messageBubbleContentContainer)
                // Images and video snapshots are shown in a fixed 160 dp square. For example, that
                // is 480 px at density 3, centre-cropped.
                key == "image" || key == "video" -> ImageView(context).apply {
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = LinearLayout.LayoutParams((160 * density).toInt(), (160 * density).toInt())
                }
                else -> TextView(context).apply { textSize = 16f }
            }
            v.messageBubbleContentContainer.addView(created)
            holder.contentKey = key
            holder.contentView = created
            holder.customRenderer = customEntry?.renderer
        }
        // contentKey starts as null and key is never null, so the first bind of every holder
        // creates a view before this line.
        val content = holder.contentView!!
        // Text colour is taken in this order: config.bubbleTextColor, then the side's appearance
        // textColor, then the theme's primary text colour.
        val textColor = config.bubbleTextColor
            ?: (if (message.isSentBySelf) config.ownBubbleAppearance else config.incomingBubbleAppearance)?.textColor
            ?: colors.textColorPrimary
        when {
            customEntry != null -> customEntry.renderer.bindView(content, MessageRenderContext(message, multiSelect, config))
            key == "call-tip" -> callRenderer.bindView(content, message, viewModel, config, colors)
            else -> bindBuiltIn(content as? TextView, content as? ImageView, message, textColor)
        }

        // Bubble.
        val bubbleStyle = if (isTipRow) BubbleStyle.NONE else renderConfig.bubbleStyle
        // There is no bubble background on tip rows, on render configs with BubbleStyle.NONE, or
        // on image and video content. The padding on the next lines is 10 dp only when there is a
        // background.
        v.messageBubbleContainer.background = if (bubbleStyle == BubbleStyle.NONE || key == "image" || key == "video") {
            null
        } else {
            bubbleDrawable(message.isSentBySelf, colors, density)
        }
        val contentPadding = if (v.messageBubbleContainer.background == null) 0 else (10 * density).toInt()
        v.messageBubbleContainer.setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        v.messageBubbleContainer.setOnClickListener { listener.onContentClick(viewModel.latestMessage(message), content) }
        v.messageBubbleContainer.setOnLongClickListener {
            listener.onContentLongClick(viewModel.latestMessage(message), v.messageBubbleContainer)
            true
        }
        // Built-in text content repeats the bubble's click handlers on itself. Image content and
        // custom renderer views get no listeners of their own.
        if (content !is ImageView && customEntry == null) {
            content.setOnClickListener { listener.onContentClick(viewModel.latestMessage(message), content) }
            content.setOnLongClickListener {
                listener.onContentLongClick(viewModel.latestMessage(message), v.messageBubbleContainer)
                true
            }
        }

        // Sending / failed / read.
        val showStatus = renderConfig.isStatusVisible && message.isSentBySelf
        v.messageSendingIndicatorView.visibility =
            if (showStatus && message.status == MessageStatus.SENDING) View.VISIBLE else View.GONE
        v.messageSendFailedIndicatorView.visibility =
            if (showStatus && message.status == MessageStatus.SEND_FAIL) View.VISIBLE else View.GONE
        v.messageSendFailedIndicatorView.setTextColor(colors.textColorError)
        v.messageSendFailedIndicatorView.setOnClickListener { listener.onResendClick(message) }
        // A read receipt needs a successful send, needReadReceipt on the message and the config
        // option. Tapping the indicator reaches the listener only in group chats.
        val showRead = showStatus && config.isShowReadReceipt && message.needReadReceipt &&
            message.status == MessageStatus.SEND_SUCCESS
        v.messageReadReceiptIndicatorView.visibility = if (showRead) View.VISIBLE else View.GONE
        if (showRead) v.messageReadReceiptIndicatorView.bind(message, isGroup)
        v.messageReadReceiptIndicatorView.setTextColor(colors.textColorSecondary)
        v.messageBubbleIndicatorView.setOnClickListener { if (showRead && isGroup) listener.onReadReceiptClick(message) }

        // Quote.
        val quote = message.quoteInfo
        v.messageQuoteBubbleView.visibility = if (quote != null) View.VISIBLE else View.GONE
        if (quote != null) {
            // The quoted message is searched only among the messages now loaded. If it is not
            // found, the summary becomes the unavailable text and the name falls back to the
            // quote's nickname, then its userID, then an empty string.
            val quoted = viewModel.messageList.value.firstOrNull { it.msgID == quote.msgID }
            val summary = quoted?.let { MessageListMessageSummaryFormatter(config).format(context, it) }
                ?: context.getString(R.string.message_list_quote_unavailable)
            v.messageQuoteBubbleView.bind(
                quoted?.let(::getSenderDisplayName) ?: quote.from?.nickname ?: quote.from?.userID.orEmpty(),
                summary,
                MessageQuoteBubbleStylePolicy.resolve(colors),
                isRtl,
            )
        }

        // Voice-to-text / translation.
        val auxiliary = auxiliaryText(message)
        // A message still processing with no text yet shows the processing text even when hidden.
        // Otherwise, hiding suppresses the text.
        val processing = message.msgID in viewModel.processingAuxiliaryTextMessageIds.value
        val hidden = viewModel.auxiliaryTextVisibilityStore.isHidden(message.msgID)
        val auxText = when {
            processing && auxiliary.isNullOrEmpty() -> context.getString(R.string.message_list_auxiliary_processing)
            hidden -> null
            else -> auxiliary
        }
        v.auxiliaryBubbleContainer.visibility = if (auxText.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!auxText.isNullOrEmpty()) {
            v.auxiliaryBubbleContainer.bind(auxText, colors.textColorPrimary, colors.bgColorBubbleReciprocal)
            v.auxiliaryBubbleContainer.setOnLongClickListener {
                listener.onAuxiliaryTextLongClick(message, auxText)
                true
            }
        }

        // Reactions.
        val reactions = message.reactionList.orEmpty().filter { it.totalUserCount > 0 }
        v.messageReactionAreaView.visibility = if (config.isSupportReaction && reactions.isNotEmpty()) View.VISIBLE else View.GONE
        if (reactions.isNotEmpty()) {
            v.messageReactionAreaView.bind(
                reactions,
                message.isSentBySelf,
                colors.textColorPrimary,
                { reactionID -> viewModel.toggleReaction(viewModel.latestMessage(message), reactionID) },
                { listener.onReactionDetail(message) },
            )
        }
        v.messageFooterTextView.visibility = View.GONE
    }

    /**
     * Only visible avatars load content, and hidden ones keep whatever they showed before.
     */
    private fun bindAvatar(avatar: Avatar, message: MessageInfo, visible: Boolean) {
        avatar.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            avatar.setContent(Avatar.AvatarContent.Image(message.from?.avatarURL, getSenderDisplayName(message)))
        }
    }

    /**
     * A background of None fills with colour 0, which is transparent. With no appearance set, own
     * messages use the primary button colour and incoming ones use the reciprocal bubble colour.
     */
    private fun bubbleDrawable(isSelf: Boolean, colors: ColorTokens, density: Float): GradientDrawable {
        val appearance = if (isSelf) config.ownBubbleAppearance else config.incomingBubbleAppearance
        val fill = when (val background = appearance?.background) {
            is MessageBubbleBackground.Color -> background.color
            MessageBubbleBackground.None -> 0
            null -> if (isSelf) colors.buttonColorPrimaryDefault else colors.bgColorBubbleReciprocal
        }
        return GradientDrawable().apply {
            setColor(fill)
            val radius = appearance?.cornerRadius
            if (radius == null) {
                cornerRadius = 12 * density
            } else {
                // The corners are scaled from dp and mapped in GradientDrawable's order: top-left,
                // top-right, bottom-right, bottom-left. topStart always goes to the left corner,
                // whatever the layout direction. A border width in dp becomes a stroke, with
                // colour 0 when no border colour is given.
                val ts = radius.topStart * density
                val te = radius.topEnd * density
                val be = radius.bottomEnd * density
                val bs = radius.bottomStart * density
                cornerRadii = floatArrayOf(ts, ts, te, te, be, be, bs, bs)
            }
            appearance?.borderWidth?.let { setStroke((it * density).toInt(), appearance.borderColor ?: 0) }
        }
    }

    private fun bindBuiltIn(text: TextView?, image: ImageView?, message: MessageInfo, textColor: Int) {
        // bind calls this only for "text", "image" and "video" keys, whose views are a TextView or
        // an ImageView, so one of the two is non-null.
        val context = (text ?: image)!!.context
        text?.setTextColor(textColor)
        when (val payload = message.messagePayload) {
            is TextMessagePayload -> text?.text = payload.text
            is ImageMessagePayload -> image?.let {
                // Images load from the first non-null of: thumbnail path, thumbnail URL, original
                // path, original URL.
                Glide.with(context).load(
                    payload.thumbImagePath ?: payload.thumbImageURL ?: payload.originalImagePath ?: payload.originalImageURL,
                ).into(it)
            }
            is VideoMessagePayload -> image?.let {
                Glide.with(context).load(payload.videoSnapshotPath ?: payload.videoSnapshotUrl).into(it)
                it.contentDescription = context.getString(R.string.message_list_summary_video)
            }
            is AudioMessagePayload -> text?.text = context.getString(
                if (viewModel.audioController.playingMessageId.value == message.msgID) {
                    R.string.message_list_voice_playing
                } else {
                    R.string.message_list_voice
                },
                payload.duration,
            )
            is FileMessagePayload -> text?.text = context.getString(
                R.string.message_list_file,
                payload.fileName.orEmpty(),
                android.text.format.Formatter.formatShortFileSize(context, payload.fileSize.toLong()),
            )
            is FaceMessagePayload -> text?.text = context.getString(R.string.message_list_summary_face)
            is MergedMessagePayload -> text?.text = buildString {
                append(payload.title)
                payload.abstractList.forEach { append('\n').append(it) }
            }
            is StreamMessagePayload -> text?.let {
                MarkdownMessageHelper.render(it, payload.markdown, !payload.isStreamEnded, textColor)
                MarkdownLinkTouchListener.attach(it)
            }
            is CustomMessagePayload -> {
                // A custom payload is tried as a chatbot message first, then as a call record, and
                // otherwise gets the unsupported text.
                val chatbot = ChatbotMessageProtocol.parse(message)
                val call = CallMessageParser.parse(message)
                text?.let {
                    when {
                        chatbot != null -> MarkdownMessageHelper.render(it, chatbot.displayText, !chatbot.isFinished, textColor)
                        call != null -> it.text = MessageListMessageSummaryFormatter(config).format(context, message)
                        else -> it.text = context.getString(R.string.message_list_summary_unsupported)
                    }
                }
            }
            else -> text?.text = context.getString(R.string.message_list_summary_unsupported)
        }
    }

    /**
     * The kind decides which built-in view bind creates: ImageView for "image" and "video",
     * TextView for everything else.
     */
    private fun contentKind(message: MessageInfo): String = when (message.messagePayload) {
        is ImageMessagePayload -> "image"
        is VideoMessagePayload -> "video"
        else -> "text"
    }

    /**
     * Data that is not valid JSON, or that has no businessID or an empty one, gives null. For
     * example, {"businessID":"order"} gives "order".
     */
    private fun customRendererKey(message: MessageInfo): String? {
        val data = (message.messagePayload as? CustomMessagePayload)?.customData ?: return null
        return runCatching { JSONObject(data).optString("businessID") }.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Voice messages use their speech-to-text result, and text messages use the first value of
     * their translation map.
     */
    private fun auxiliaryText(message: MessageInfo): String? = when (val payload = message.messagePayload) {
        is AudioMessagePayload -> payload.asrText
        is TextMessagePayload -> payload.translatedText?.values?.firstOrNull()
        else -> null
    }

    /**
     * Rows match by msgID, and a row is redrawn when the new MessageInfo is not equal (==) to the
     * old one.
     */
    private object Diff : DiffUtil.ItemCallback<MessageInfo>() {
        override fun areItemsTheSame(oldItem: MessageInfo, newItem: MessageInfo) = oldItem.msgID == newItem.msgID
        override fun areContentsTheSame(oldItem: MessageInfo, newItem: MessageInfo) = oldItem == newItem
    }
}
