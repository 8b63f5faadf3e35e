/*
 * Shows live call captions: a header row with a title and a settings button sits above a scrolling
 * list with one row per transcriber message. While attached to a window, the view watches the
 * active call. For each new call id it creates a transcriber store and collects that store's
 * realtime message list into `messages`. Each message becomes a row with the speaker name, the
 * translated or source text and, optionally, the source text underneath. Height is recomputed
 * whenever the messages, the layout mode, the immersive flag or the available height change: the
 * list area is capped and the header block is added on top.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.aitranscriber

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.ai.TranscriberMessage
import io.trtc.tuikit.atomicxcore.api.ai.TranslationLanguage
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class TranscriptView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * All values are in dp. The header block reserved above the list is 28 + 8 = 36 dp, and 78 dp
     * is the smallest list area shown once the cap allows it.
     */
    private companion object {
        const val HEAD_ROW_HEIGHT_DP = 28
        const val HEAD_ROW_GAP_DP = 8
        const val MIN_BLOCK_HEIGHT_DP = 78
    }

    /**
     * When expanded, the list may use all remaining available height, or a fixed fraction of the
     * parent's height when no limit is set.
     */
    var isImmersiveExpanded: Boolean = false
        set(value) {
            field = value
            updateHeight()
        }
    /**
     * Called when the settings button is tapped; while it is null, a tap does nothing.
     */
    var onPickSettings: (() -> Unit)? = null

    private val headRow: LinearLayout
    private val scrollView: NestedScrollView
    private val listStack: LinearLayout

    /**
     * An empty string means no call is subscribed. It is reset on detach so that reattaching
     * subscribes to the same call again.
     */
    private var subscribedCallId: String = ""
    private var subscribeJob: Job? = null
    private var transcriberJob: Job? = null
    /**
     * When rows are built by renderAll, the row at index i in listStack shows messages[i], which
     * updateRowAt relies on.
     */
    private var messages: List<TranscriberMessage> = emptyList()

    /**
     * The list cap depends only on the case: 140 dp for Single and 70 dp for any Multi.
     */
    sealed class LayoutMode {
        object Single : LayoutMode()
        data class Multi(val rows: Int) : LayoutMode()

        fun listMaxHeight(context: Context): Int = when (this) {
            is Single -> 140.dp(context)
            is Multi -> 70.dp(context)
        }
    }

    var layoutMode: LayoutMode = LayoutMode.Single
        set(value) {
            field = value
            updateHeight()
        }

    /**
     * This is a total height budget that includes the 36 dp header block. The equality check skips
     * a relayout when the same value is set again.
     */
    var availableMaxHeight: Int? = null
        set(value) {
            if (field == value) return
            field = value
            updateHeight()
        }

    init {
        orientation = VERTICAL

        headRow = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(2.dp(context), 0, 2.dp(context), 0)
            isClickable = false
        }
        val titleLabel = TextView(context).apply {
            text = context.getString(R.string.tuicallkit_cc_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lineHeight = 18.dp(context)
            }
            letterSpacing = 0.015384615f
        }
        headRow.addView(titleLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val settingsBtn = ImageButton(context).apply {
            setImageResource(R.drawable.tuicallkit_icon_settings)
            background = null
            contentDescription = context.getString(R.string.tuicallkit_cc_title)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(6.dp(context), 6.dp(context), 6.dp(context), 6.dp(context))
            setOnClickListener { onPickSettings?.invoke() }
        }
        val btnSize = HEAD_ROW_HEIGHT_DP.dp(context)
        headRow.addView(settingsBtn, LinearLayout.LayoutParams(btnSize, btnSize))

        // The header row gets a fixed 28 dp height that matches the settings button's square size.
        addView(headRow, LayoutParams(LayoutParams.MATCH_PARENT, HEAD_ROW_HEIGHT_DP.dp(context)))

        scrollView = NestedScrollView(context).apply {
            isVerticalScrollBarEnabled = true
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            scrollBarSize = 3.dp(context)
            // The custom scrollbar thumb needs API 29; on older devices the default thumb is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                verticalScrollbarThumbDrawable = GradientDrawable().apply {
                    setColor(0x59FFFFFF)
                    cornerRadius = 2f.dp(context).toFloat()
                }
            }
        }

        listStack = LinearLayout(context).apply {
            orientation = VERTICAL
        }
        scrollView.addView(listStack, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val scrollLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = HEAD_ROW_GAP_DP.dp(context)
        }
        addView(scrollView, scrollLp)

        // This only takes effect if layoutParams already exist; otherwise later setter calls or
        // the height update posted by renderAll apply the size.
        updateHeight()
    }

    private fun headBlockPx(): Int = (HEAD_ROW_HEIGHT_DP + HEAD_ROW_GAP_DP).dp(context)

    /**
     * For example, with availableMaxHeight = 300 px at density 1, 264 px remain for the list. Not
     * expanded in Single mode gives min(140, 264) = 140, while expanded gives 264. A budget
     * smaller than the header gives 0.
     */
    private fun maxListHeight(): Int {
        availableMaxHeight?.let { remaining ->
            val listRemaining = (remaining - headBlockPx()).coerceAtLeast(0)
            if (isImmersiveExpanded) return listRemaining
            return minOf(layoutMode.listMaxHeight(context), listRemaining)
        }
        // Without an explicit limit, the expanded list takes a fixed share of the parent's height.
        return if (isImmersiveExpanded) {
            // Before layout the parent's height can still be 0; screen height is used only when
            // the parent is not a View.
            val parentHeight = (parent as? View)?.height ?: resources.displayMetrics.heightPixels
            val ratio = if (layoutMode is LayoutMode.Single) 0.3814554f else 0.40258217f
            (parentHeight * ratio).toInt()
        } else {
            layoutMode.listMaxHeight(context)
        }
    }

    /**
     * Measures the list at its natural height, with width at most the current width and unbounded
     * height. With natural = 40 dp and a 140 dp cap, this gives max(40, min(78, 140)) = 78, plus
     * 36 = 114 dp. In Multi mode the result is min(78, 70) = 70, plus 36 = 106 dp. With natural =
     * 200 dp the result is 140 + 36 = 176 dp.
     */
    private fun targetHeightWithoutConstraint(): Int {
        listStack.measure(
            MeasureSpec.makeMeasureSpec(width - paddingStart - paddingEnd, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val listNatural = listStack.measuredHeight
        val listVisible = maxOf(listNatural, minOf(MIN_BLOCK_HEIGHT_DP.dp(context), maxListHeight()))
        return minOf(listVisible, maxListHeight()) + headBlockPx()
    }

    /**
     * Writes into the existing layoutParams only when the height differs, so repeated calls do not
     * request a layout each time.
     */
    private fun updateHeight() {
        val target = targetHeightWithoutConstraint()
        val lp = layoutParams
        if (lp != null && lp.height != target) {
            lp.height = target
            requestLayout()
        }
    }

    /**
     * Any earlier subscription is cancelled first, so repeated attaches don't leave duplicate
     * collectors. Collection runs on the main dispatcher, so the collectors can touch views
     * directly.
     */
    private fun subscribeState() {
        subscribeJob?.cancel()
        subscribeJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            launch {
                // Compares only callId, so other changes to the active call do not resubscribe.
                CallStore.shared.observerState.activeCall
                    .distinctUntilChanged { old, new -> old.callId == new.callId }
                    .collect { subscribeTranscriber(it.callId) }
            }
            launch {
                // A settings change rebuilds every row, so the font size, target language and
                // original-text option apply to captions already shown.
                CallKitConfig.shared.transcriptionChanged.collect {
                    renderAll()
                }
            }
        }
    }

    /**
     * Clears and redraws before subscribing so captions from the previous call don't linger. An
     * empty id means there is no call, and the list stays empty.
     */
    private fun subscribeTranscriber(callId: String) {
        if (callId == subscribedCallId) return
        subscribedCallId = callId
        transcriberJob?.cancel()
        transcriberJob = null
        messages = emptyList()
        renderAll()
        if (callId.isEmpty()) return

        val store = AITranscriberStore.create(callId)
        // This job is separate from subscribeJob and must be cancelled on its own, as here and on
        // detach.
        transcriberJob = CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
            store.transcriberState.realtimeMessageList.collect { newMessages ->
                applyMessages(newMessages)
            }
        }
    }

    /**
     * Fast path: when the size is unchanged, the last segment is the same and still incomplete,
     * only the last row is rebuilt. For example, [a, b(seg 7, partial)] followed by [a, b'(seg 7,
     * longer)] rebuilds row 1 only. A new segment, a size change or a completed segment goes
     * through a full rebuild.
     */
    private fun applyMessages(newMessages: List<TranscriberMessage>) {
        val newLast = newMessages.lastOrNull()
        val oldLast = messages.lastOrNull()
        if (newMessages.size == messages.size &&
            newLast != null &&
            oldLast != null &&
            newLast.segmentId == oldLast.segmentId &&
            !newLast.isCompleted) {
            val updated = messages.toMutableList()
            // Only the last entry is taken from the new list; earlier entries stay as previously
            // stored.
            updated[updated.size - 1] = newLast
            messages = updated
            updateRowAt(updated.size - 1)
            scrollToBottom()
            return
        }
        messages = newMessages
        renderAll()
    }

    private fun renderAll() {
        // Rebuilds every row from scratch, with an 8 dp gap before each row except the first.
        listStack.removeAllViews()
        val gap = HEAD_ROW_GAP_DP.dp(context)
        messages.forEachIndexed { index, msg ->
            val row = makeRow(msg)
            val lp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            if (index > 0) lp.topMargin = gap
            listStack.addView(row, lp)
        }
        // Posted so that the measurement in updateHeight sees the rows just added.
        post { updateHeight() }
        scrollToBottom()
    }

    private fun updateRowAt(index: Int) {
        // If the rows were never built, for example after a clear, this falls back to a full
        // render.
        if (index >= listStack.childCount) {
            renderAll()
            return
        }
        listStack.removeViewAt(index)
        val lp = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (index > 0) lp.topMargin = HEAD_ROW_GAP_DP.dp(context)
        // The row is reinserted at the same index so the order matches messages.
        listStack.addView(makeRow(messages[index]), index, lp)
        post { updateHeight() }
    }

    /**
     * The speaker name falls back to the user id when empty and is cut to one line; the body takes
     * the remaining width. The source line appears only when the option is on and the shown text
     * differs from the source.
     */
    private fun makeRow(msg: TranscriberMessage): View {
        val config = CallKitConfig.shared
        val fontSizeSp = config.transcriptFontSize.textSizeSp

        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        val name = TextView(context).apply {
            text = msg.speakerUserName.ifEmpty { msg.speakerUserId }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp)
            setTextColor(ContextCompat.getColor(context, R.color.tuicallkit_brand))
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            applyFixedLineHeight(this, 18)
        }
        row.addView(name, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginEnd = 8.dp(context)
        })

        val bodyText = displayTextFor(msg)
        val body = TextView(context).apply {
            text = bodyText
            setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeSp)
            setTextColor(ContextCompat.getColor(context, android.R.color.white))
            applyFixedLineHeight(this, 18)
        }
        row.addView(body, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        return LinearLayout(context).apply {
            orientation = VERTICAL
            addView(row)
            if (config.showOriginalTranscript && bodyText != msg.sourceText) {
                addView(TextView(context).apply {
                    text = msg.sourceText
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    setTextColor(0x9EFFFFFF.toInt())
                    applyFixedLineHeight(this, 15)
                }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = 2.dp(context)
                })
            }
        }
    }

    /**
     * Uses the translation for the configured language when it is present and non-empty, and
     * otherwise the source text.
     */
    private fun displayTextFor(msg: TranscriberMessage): String {
        val target = getTargetLanguage()
        if (target != null) {
            val translation = msg.translationTexts[target]
            if (!translation.isNullOrEmpty()) return translation
        }
        return msg.sourceText
    }

    /**
     * Only these four codes map to a language; any other value shows the source text only.
     */
    private fun getTargetLanguage(): TranslationLanguage? = when (CallKitConfig.shared.transcriptionTargetLanguage) {
        "zh" -> TranslationLanguage.CHINESE
        "en" -> TranslationLanguage.ENGLISH
        "ja" -> TranslationLanguage.JAPANESE
        "ar" -> TranslationLanguage.ARABIC
        else -> null
    }

    private fun scrollToBottom() {
        // Posted so the scroll happens after the new rows are laid out; the bottom of the list
        // child equals the content height.
        post { scrollView.scrollTo(0, scrollView.getChildAt(0)?.bottom ?: 0) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The subscription lives only while the view is attached.
        subscribeState()
    }

    override fun onDetachedFromWindow() {
        subscribeJob?.cancel()
        subscribeJob = null
        transcriberJob?.cancel()
        transcriberJob = null
        // Without this reset, reattaching during the same call would return early in
        // subscribeTranscriber and never collect messages again.
        subscribedCallId = ""
        super.onDetachedFromWindow()
    }

    /**
     * Below API 28 the default line height is kept.
     */
    private fun applyFixedLineHeight(textView: TextView, lineHeightDp: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.lineHeight = lineHeightDp.dp(textView.context)
        }
    }

}
