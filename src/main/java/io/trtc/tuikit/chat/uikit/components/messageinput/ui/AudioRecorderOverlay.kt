/*
 * Shows a full-screen popup over the anchor's window while a voice message is recorded. The popup
 * holds a gradient backdrop, a status line, a bubble and two round targets for cancelling and
 * transcribing. The caller drives it in order: show() fades it in, update() is called repeatedly
 * with the recorder state, duration and power level, releaseActionFor() maps a touch to an action,
 * and dismiss() fades it out and closes it. lastReleaseAction and realtimeActive are written by
 * update() and setRealtimeRecognitionActive() and read by updateBubbleGeometry() and
 * statusTextFor(), so the bubble follows whichever call came last.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.theme.tokens.ColorTokens
import io.trtc.tuikit.chat.uikit.R

/**
 * One popup lives for the whole life of the instance, and show() and dismiss() may alternate on
 * it.
 */
internal class AudioRecorderOverlay(private val anchorView: View) {
  private val context: Context = anchorView.context
  /**
   * Every dp constant is turned into pixels with this value and truncated by toInt, e.g. 80 dp at
   * density 2.75 gives 220 px.
   */
  private val density = context.resources.displayMetrics.density
  private val rootView = FrameLayout(context)
  private val backgroundView = OverlayGradientBackgroundView(context)
  private val animationSpec = AudioRecorderOverlayAnimationPolicy.createSpec()
  private val animationInterpolator = DecelerateInterpolator()
  private val bubbleView =
      RecognitionBubbleView(context).apply {
        val colors = getThemeColors()
        setBubbleColor(colors.buttonColorPrimaryDefault)
        setContentColor(colors.textColorButton)
      }
  private val statusTextView =
      TextView(context).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(getThemeColors().textColorSecondary)
      }

  private val cancelButtonView =
      TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.message_input_cancel)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        val colors = getThemeColors()
        background =
            GradientDrawable().apply {
              shape = GradientDrawable.OVAL
              setColor(colors.buttonColorSecondaryDefault)
            }
        setTextColor(colors.textColorPrimary)
      }

  private val transcribeButtonView =
      TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.message_input_transcribe_to_text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
        val colors = getThemeColors()
        background =
            GradientDrawable().apply {
              shape = GradientDrawable.OVAL
              setColor(colors.buttonColorSecondaryDefault)
            }
        setTextColor(colors.textColorPrimary)
      }

  /**
   * The popup is neither touchable nor focusable, so the drag stays with the anchor's window. With
   * clipping off, the MATCH_PARENT window may extend past the screen bounds.
   */
  private val popupWindow =
      PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false).apply {
        isClippingEnabled = false
        isTouchable = false
        isFocusable = false
        isOutsideTouchable = false
      }

  /**
   * Set by dismiss() and cleared by show(). While a fade-out runs, it lets show() reopen the popup
   * and makes posted geometry work skip.
   */
  private var isDismissed = false
  /**
   * Together with a TRANSCRIBE action, this widens the bubble to full width and blanks the status
   * text.
   */
  private var realtimeActive = false
  /**
   * Starts as SEND_AUDIO, so the first layout centres the bubble before any update() arrives.
   */
  private var lastReleaseAction = AudioRecorderReleaseAction.SEND_AUDIO
  /**
   * Only read when the status text is built. When it is false and no countdown is shown, the send
   * hint gives way to the slide-to-transcribe hint.
   */
  var allowReleaseToSendVoice = true

  init {
    // Copying the anchor's direction makes the START/END gravities and margins mirror under RTL,
    // which puts the cancel target on the start side.
    rootView.layoutDirection = anchorView.layoutDirection
    buildLayout()
    applyThemedBackground()
  }

  fun show() {
    // showAtLocation needs the anchor's window token, so a detached anchor is skipped. Repeat
    // calls while showing do not restart the fade, unless a dismiss fade-out is still running.
    if ((popupWindow.isShowing && !isDismissed) || !anchorView.isAttachedToWindow) {
      return
    }

    isDismissed = false
    // Cancelling a running dismiss fade keeps its end action from closing the popup that is being
    // shown again, because withEndAction does not run on cancel.
    rootView.animate().cancel()
    rootView.alpha = animationSpec.enterStartAlpha
    rootView.visibility = View.VISIBLE
    popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)

    rootView
        .animate()
        .alpha(animationSpec.enterEndAlpha)
        .setDuration(animationSpec.enterDurationMs)
        .setInterpolator(animationInterpolator)
        .setListener(null)
        .start()

    // Posting waits for the first layout pass, so rootView.width is real rather than the
    // display-width fallback.
    rootView.post {
      if (popupWindow.isShowing && !isDismissed) {
        updateBubbleGeometry()
      }
    }
  }

  // The recorder state is matched by its name, so any state enum can be passed in.
  fun update(state: Enum<*>, durationMs: Int?, powerLevel: Int, maxDurationMs: Int) {
    // The normal recording state, like any other name not listed, maps to SEND_AUDIO.
    val releaseAction =
        when (state.name) {
          "READY_TO_CANCEL" -> AudioRecorderReleaseAction.CANCEL
          "READY_TO_TRANSCRIBE" -> AudioRecorderReleaseAction.TRANSCRIBE
          else -> AudioRecorderReleaseAction.SEND_AUDIO
        }

    lastReleaseAction = releaseAction
    val statusText = statusTextFor(releaseAction, durationMs, maxDurationMs)
    statusTextView.text = statusText
    // The status view collapses when the text is empty, which happens for TRANSCRIBE while
    // realtime recognition is on.
    statusTextView.visibility = if (statusText.isEmpty()) View.GONE else View.VISIBLE
    val colors = getThemeColors()
    // The backdrop and all colors are rebuilt on every update, so a theme change during recording
    // shows up on the next call.
    applyThemedBackground(colors.bgColorOperate)
    statusTextView.setTextColor(colors.textColorSecondary)
    val cancelActive = releaseAction == AudioRecorderReleaseAction.CANCEL
    val transcribeActive = releaseAction == AudioRecorderReleaseAction.TRANSCRIBE
    // The target under the finger gets the hangup color for cancel or the primary color for
    // transcribe. The other target keeps the secondary color.
    setCircleBackground(cancelButtonView, if (cancelActive) colors.buttonColorHangupDefault else colors.buttonColorSecondaryDefault)
    cancelButtonView.setTextColor(if (cancelActive) colors.textColorButton else colors.textColorPrimary)
    setCircleBackground(transcribeButtonView, if (transcribeActive) colors.buttonColorPrimaryDefault else colors.buttonColorSecondaryDefault)
    transcribeButtonView.setTextColor(if (transcribeActive) colors.textColorButton else colors.textColorPrimary)
    bubbleView.setBubbleColor(
        when (releaseAction) {
          AudioRecorderReleaseAction.CANCEL -> colors.buttonColorHangupDefault
          AudioRecorderReleaseAction.TRANSCRIBE, AudioRecorderReleaseAction.SEND_AUDIO ->
              colors.buttonColorPrimaryDefault
        }
    )
    bubbleView.setContentColor(colors.textColorButton)
    bubbleView.setPowerLevel(powerLevel)
    bubbleView.setDuration(durationMs)
    // This call has to follow the lastReleaseAction assignment above, because the geometry reads
    // that field.
    updateBubbleGeometry()
  }

  /**
   * Subtracting the overlay's screen origin turns raw screen coordinates into the same
   * parent-relative frame as the buttons' left and top. For example, rawX 500 with the root at
   * screen x 0 stays 500.
   */
  fun releaseActionFor(
      rawX: Float,
      rawY: Float,
  ): AudioRecorderReleaseAction {
    val location = IntArray(2)
    rootView.getLocationOnScreen(location)
    val pointX = rawX - location[0]
    val pointY = rawY - location[1]
    return AudioRecorderGesturePolicy.decideReleaseAction(
        pointX = pointX,
        pointY = pointY,
        cancelTarget = cancelButtonView.toGestureTarget(),
        transcribeTarget = transcribeButtonView.toGestureTarget(),
    )
  }

  fun updateRecognizedText(text: String) {
    bubbleView.setRecognizedText(text)
  }

  fun setRealtimeRecognitionActive(active: Boolean) {
    // Repeated calls with the same value do nothing. A real toggle clears old recognized text and
    // relays out the bubble, since its expanded state depends on this flag.
    if (realtimeActive == active) return
    realtimeActive = active
    bubbleView.setRecognizedText("")
    updateBubbleGeometry()
  }

  private fun buildLayout() {
    rootView.addView(
        backgroundView,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ),
    )

    // Buttons are 80 dp wide and placed 72 dp from the side, so each button's centre lies 72 + 40
    // = 112 dp from its edge. That matches ACTION_CENTER_INSET_DP, which aims the bubble arrow.
    val buttonSize = (80 * density).toInt()
    val buttonHorizontalMargin = (72 * density).toInt()
    val buttonBottomMargin = (107 * density).toInt()

    rootView.addView(
        cancelButtonView,
        FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.START or Gravity.BOTTOM).apply {
          marginStart = buttonHorizontalMargin
          bottomMargin = buttonBottomMargin
        },
    )

    rootView.addView(
        transcribeButtonView,
        FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.END or Gravity.BOTTOM).apply {
          marginEnd = buttonHorizontalMargin
          bottomMargin = buttonBottomMargin
        },
    )

    rootView.addView(
        statusTextView,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
        ).apply {
          // At 199 dp the status line sits just above the buttons, whose tops are at 107 + 80 =
          // 187 dp.
          bottomMargin = (199 * density).toInt()
        },
    )

    rootView.addView(
        bubbleView,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.START or Gravity.BOTTOM,
        ).apply {
          bottomMargin = (BUBBLE_BOTTOM_MARGIN_DP * density).toInt()
        },
    )

    bubbleView.setMaxContentHeight((BUBBLE_MAX_TEXT_HEIGHT_DP * density).toInt())
    // This first pass runs before layout, so the geometry uses the display width fallback.
    updateBubbleGeometry()
  }

  /**
   * Picks the bubble width, start margin and arrow position for one of three cases: expanded
   * transcription, cancel, or the default centred bubble.
   */
  private fun updateBubbleGeometry() {
    // The width is 0 before the first layout, so the display width stands in.
    val rootWidth = rootView.width.takeIf { it > 0 } ?: context.resources.displayMetrics.widthPixels
    val buttonCenterInset = (ACTION_CENTER_INSET_DP * density).toInt()
    val expanded = realtimeActive && lastReleaseAction == AudioRecorderReleaseAction.TRANSCRIBE
    val edgeMargin = (BUBBLE_EDGE_MARGIN_DP * density).toInt()

    val bubbleWidth: Int
    val arrowCenterX: Float
    val startMargin: Int
    if (expanded) {
      // Example at density 3 with a root of 1080 px: edge 48, inset 336. The bubble is 984 px wide
      // and the arrow sits at 1080 - 336 - 48 = 696, pointing at the transcribe button.
      bubbleWidth = (rootWidth - edgeMargin * 2).coerceAtLeast(1)
      startMargin = edgeMargin
      arrowCenterX = (rootWidth - buttonCenterInset - edgeMargin).toFloat()
    } else if (lastReleaseAction == AudioRecorderReleaseAction.CANCEL) {
      // The compact 200 dp width is capped to the room between the edges. The bubble is then
      // centred on the cancel button and clamped between the edge margin and maxStart. At density
      // 3: width 600, 336 - 300 = 36 is raised to 48, and the arrow sits at 336 - 48 = 288.
      bubbleWidth = (COMPACT_BUBBLE_WIDTH_DP * density).toInt().coerceAtMost((rootWidth - edgeMargin * 2).coerceAtLeast(1))
      val maxStart = (rootWidth - bubbleWidth - edgeMargin).coerceAtLeast(edgeMargin)
      startMargin = (buttonCenterInset - bubbleWidth / 2).coerceIn(edgeMargin, maxStart)
      arrowCenterX = (buttonCenterInset - startMargin).toFloat()
    } else {
      bubbleWidth = (COMPACT_BUBBLE_WIDTH_DP * density).toInt().coerceAtMost((rootWidth - edgeMargin * 2).coerceAtLeast(1))
      // The bubble is centred with its arrow in the middle, e.g. (1080 - 600) / 2 = 240 start and
      // arrow at 300.
      startMargin = ((rootWidth - bubbleWidth) / 2).coerceAtLeast(edgeMargin)
      arrowCenterX = bubbleWidth / 2f
    }

    val params = bubbleView.layoutParams as FrameLayout.LayoutParams
    // The params are reassigned only when they change, so frequent updates do not request a layout
    // each time.
    if (params.width != bubbleWidth || params.marginStart != startMargin) {
      params.width = bubbleWidth
      params.marginStart = startMargin
      bubbleView.layoutParams = params
    }

    val isRtl = rootView.layoutDirection == View.LAYOUT_DIRECTION_RTL
    // arrowCenterX is measured from the start edge and mirrored across the bubble under RTL, e.g.
    // 288 becomes 600 - 288 = 312.
    bubbleView.setArrowCenterX(if (isRtl) bubbleWidth - arrowCenterX else arrowCenterX)
    bubbleView.setExpanded(expanded)
  }

  private fun statusTextFor(
      releaseAction: AudioRecorderReleaseAction,
      durationMs: Int?,
      maxDurationMs: Int,
  ): String {
    // remainingSeconds is null whenever no duration is passed.
    val remainingSeconds =
        durationMs?.let {
          AudioRecorderGesturePolicy.remainingSecondsBeforeAutoStop(it, maxDurationMs)
        }

    return when (releaseAction) {
      AudioRecorderReleaseAction.CANCEL -> context.getString(R.string.message_input_release_cancel_hint)
      AudioRecorderReleaseAction.TRANSCRIBE ->
          if (realtimeActive) {
            ""
          } else {
            context.getString(R.string.message_input_release_transcribe_hint)
          }
      AudioRecorderReleaseAction.SEND_AUDIO ->
          when {
            // For SEND_AUDIO, a countdown outranks both hints.
            remainingSeconds != null -> context.getString(R.string.message_input_auto_stop_countdown, remainingSeconds)
            !allowReleaseToSendVoice ->
                context.getString(R.string.message_input_slide_to_transcribe_hint)
            else -> context.getString(R.string.message_input_release_send_hint)
          }
    }
  }

  /**
   * left and top are relative to rootView, the same frame that releaseActionFor computes the touch
   * point in.
   */
  private fun View.toGestureTarget(): AudioRecorderGestureTarget {
    return AudioRecorderGestureTarget(
        left = left,
        top = top,
        width = width,
        height = height,
    )
  }

  /**
   * Each call installs a new oval drawable instead of changing the previous one.
   */
  private fun setCircleBackground(view: View, color: Int) {
    view.background =
        GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setColor(color)
        }
  }

  private fun getThemeColors(): ColorTokens {
    return ThemeStore.shared(context).themeState.value.currentTheme.tokens.color
  }

  /**
   * The default is evaluated per call, so it reads the theme as it is at that moment.
   */
  private fun applyThemedBackground(baseColor: Int = getThemeColors().bgColorOperate) {
    backgroundView.setGradientSpec(AudioRecorderOverlayBackgroundPolicy.createGradientSpec(baseColor))
  }

  fun dismiss() {
    // If the popup is not showing, nothing happens.
    if (!popupWindow.isShowing) {
      return
    }

    isDismissed = true
    rootView.animate().cancel()
    // Taking the smaller of 1 and the current alpha (floored at 0) lets a dismiss during the
    // fade-in carry on from, say, 0.95 instead of jumping to full opacity.
    rootView.alpha = animationSpec.exitStartAlpha.coerceAtMost(rootView.alpha.coerceAtLeast(0f))
    rootView
        .animate()
        .alpha(animationSpec.exitEndAlpha)
        .setDuration(animationSpec.exitDurationMs)
        .setInterpolator(animationInterpolator)
        .withEndAction {
          // The popup may already be closed when the fade ends, so this is checked again.
          if (popupWindow.isShowing) {
            popupWindow.dismiss()
          }
        }
        .start()
  }

  /**
   * Sizes in dp, converted with density at the point of use.
   */
  private companion object {
    const val BUBBLE_MAX_TEXT_HEIGHT_DP = 220
    const val COMPACT_BUBBLE_WIDTH_DP = 200
    const val BUBBLE_BOTTOM_MARGIN_DP = 231
    const val BUBBLE_EDGE_MARGIN_DP = 16
    const val ACTION_CENTER_INSET_DP = 112
  }
}
