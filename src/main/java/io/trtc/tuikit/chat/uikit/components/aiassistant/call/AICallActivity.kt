/*
 * Runs a fullscreen voice call with an AI robot user: it gets the microphone permission, takes
 * audio focus, then starts an AICallController and renders its callbacks as orb state, status
 * text, hints and a transcript panel. Controller callbacks feed state, transcript entries and
 * audio levels into renderState, updateHintVisibility and applySubtitleVisibility. These read the
 * shared flags isMuted, listeningFailed and subtitleVisible. Three posted Runnables (call timer,
 * hint rotation, debug status) each re-post themselves and are removed in onDestroy. Audio focus
 * and audio mode are taken in onMicrophoneReady and given back once by abandonAudioFocus. The
 * controller is paused and resumed as the activity stops and starts.
 */
package io.trtc.tuikit.chat.uikit.components.aiassistant.call

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.AtomicAlertDialog
import io.trtc.tuikit.atomicx.widget.basicwidget.alertdialog.confirmButton
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui.DebugOverlayView
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui.TranscriptView
import io.trtc.tuikit.chat.uikit.components.aiassistant.call.ui.VoiceOrbView
import java.util.Locale

/**
 * Fullscreen AI voice call screen: voice orb, streaming subtitles and the call session.
 */
class AICallActivity : AppCompatActivity() {

  private lateinit var windowRoot: FrameLayout
  private lateinit var root: LinearLayout
  private lateinit var orb: VoiceOrbView
  private lateinit var modePill: TextView
  private lateinit var statusText: TextView
  private lateinit var btnMic: ImageView
  private lateinit var btnSubtitle: ImageView
  private lateinit var btnHangup: ImageView
  private lateinit var btnDebug: TextView
  private lateinit var orbContainer: FrameLayout
  private lateinit var transcriptContainer: FrameLayout
  private lateinit var debugOverlay: DebugOverlayView
  /**
   * Created lazily the first time the transcript panel must be shown, and never removed
   * afterwards; hiding only collapses its container.
   */
  private var transcriptView: TranscriptView? = null
  /**
   * Set only after AICallController.start returns true, so every null-safe call on it is a no-op
   * until the call has really started.
   */
  private var controller: AICallController? = null
  private var micLabel: TextView? = null
  private var hintText: TextView? = null
  private var isMuted = false
  private var subtitleVisible = true
  private var debugVisible = false
  /**
   * Last applied panel state, compared in applySubtitleVisibility so the orb is resized only when
   * the wanted state actually changes.
   */
  private var showingTranscriptPanel = false
  /**
   * True between onStart and onStop; an audio focus gain resumes the controller only while this is
   * set.
   */
  private var visible = false
  /**
   * Audio mode captured before switching to MODE_IN_COMMUNICATION, restored by abandonAudioFocus.
   */
  private var previousAudioMode = AudioManager.MODE_NORMAL
  private var audioFocusRequest: AudioFocusRequest? = null
  /**
   * Guards abandonAudioFocus so the mode restore and focus release run at most once per request,
   * although it is called both on start failure and in onDestroy.
   */
  private var audioSessionConfigured = false
  /**
   * Most recent transcript from the controller, kept so a TranscriptView created later can be
   * filled and the panel and hint decisions can be recomputed.
   */
  private var latestEntries: List<TranscriptEntry> = emptyList()
  private var uiOptions: AICallUiOptions = AICallUiOptions()
  /**
   * Last state passed to renderState, reused when mute or listening failure changes and the status
   * must be redrawn without a new controller state.
   */
  private var currentState: AICallState = AICallState.IDLE
  /**
   * Set by onListeningFailed and cleared by any non-IDLE state; while set and unmuted, the mic
   * button retries listening instead of muting.
   */
  private var listeningFailed: Boolean = false
  private var hintIndex: Int = 0
  private var asrUnavailableDialog: AtomicAlertDialog? = null

  /**
   * Zero means the timer has not started, and the ticker then stops rescheduling itself.
   */
  private var callStartedAt: Long = 0L
  private val callTimerTicker = object : Runnable {
    override fun run() {
      val start = callStartedAt
      if (start == 0L) return
      // Whole seconds since the call start; for example 125 seconds gives minutes 02 and seconds
      // 05, shown as "02:05".
      val elapsed = ((SystemClock.elapsedRealtime() - start) / 1000).toInt()
      val mm = String.format(Locale.US, "%02d", elapsed / 60)
      val ss = String.format(Locale.US, "%02d", elapsed % 60)
      modePill.text = getString(R.string.uikit_ai_call_duration, "$mm:$ss")
      modePill.postDelayed(this, 1000L)
    }
  }

  /**
   * Cycles the try-saying hint every HINT_INTERVAL_MS, fading it out over 200 ms, swapping the
   * text, then fading it in over 240 ms.
   */
  private val hintRotator = object : Runnable {
    override fun run() {
      val tv = hintText ?: return
      val hints = uiOptions.sampleHints
      // With a single hint the text never changes, but the Runnable still re-posts itself.
      if (hints.size > 1) {
        tv.animate().alpha(0f).setDuration(200).withEndAction {
          // Wraps around the list; with three hints, index 2 advances to 0.
          hintIndex = (hintIndex + 1) % hints.size
          tv.text = getString(R.string.uikit_ai_call_try_saying, hints[hintIndex])
          tv.animate().alpha(1f).setDuration(240).start()
        }.start()
      }
      tv.postDelayed(this, HINT_INTERVAL_MS)
    }
  }

  private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }

  /**
   * Any loss of focus, permanent or transient, pauses the controller; other focus changes are
   * ignored.
   */
  private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    when (focusChange) {
      AudioManager.AUDIOFOCUS_LOSS,
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> controller?.pause()
      AudioManager.AUDIOFOCUS_GAIN -> if (visible) controller?.resume()
    }
  }

  private val themeStore: ThemeStore by lazy { ThemeStore.shared(this) }

  /**
   * Registered as a field initializer so the registration happens before the activity is started,
   * as the Activity Result API requires. A denial shows a toast and closes the screen.
   */
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    if (granted) {
      onMicrophoneReady()
    } else {
      Toast.makeText(this, R.string.uikit_ai_call_permission_denied, Toast.LENGTH_LONG).show()
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so the edge-to-edge window setup is in place before the content
    // view is created.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.navigationBarColor = android.graphics.Color.TRANSPARENT
    val colorTokens = themeStore.themeState.value.currentTheme.tokens.color
    window.setBackgroundDrawable(ColorDrawable(colorTokens.bgColorDefault))
    WindowInsetsControllerCompat(window, window.decorView).apply {
      isAppearanceLightStatusBars = false
      // Dark-icon navigation bar only when the operate background color is light by the weighted
      // brightness test in isColorLight.
      isAppearanceLightNavigationBars = isColorLight(colorTokens.bgColorOperate)
    }
    setContentView(R.layout.uikit_ai_activity_call)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    windowRoot = findViewById(R.id.uikit_ai_call_window)
    root = findViewById(R.id.uikit_ai_call_root)
    // Pads the window root by the system bar heights at top and bottom only, keeping its own left
    // and right padding, because the content draws behind transparent bars.
    ViewCompat.setOnApplyWindowInsetsListener(windowRoot) { view, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      view.setPadding(view.paddingLeft, bars.top, view.paddingRight, bars.bottom)
      insets
    }
    orb = findViewById(R.id.uikit_ai_call_orb)
    modePill = findViewById(R.id.uikit_ai_call_mode_pill)
    // A missing or wrong-typed extra falls back to default options.
    uiOptions = (intent.getSerializableExtra(EXTRA_UI_OPTIONS) as? AICallUiOptions) ?: AICallUiOptions()
    if (uiOptions.auroraStyle) {
      orb.auroraStyle = true
      orb.auroraOnDark = true
      // Dark gradient background for the aurora style
      windowRoot.background = android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xFF1B1540.toInt(), 0xFF0B0B18.toInt(), 0xFF08080F.toInt()),
      )
    }
    statusText = findViewById(R.id.uikit_ai_call_status)
    btnMic = findViewById(R.id.uikit_ai_call_mic)
    btnSubtitle = findViewById(R.id.uikit_ai_call_subtitle)
    btnHangup = findViewById(R.id.uikit_ai_call_hangup)
    btnDebug = findViewById(R.id.uikit_ai_call_debug)
    orbContainer = findViewById(R.id.uikit_ai_call_orb_container)
    transcriptContainer = findViewById(R.id.uikit_ai_transcript_container)
    debugOverlay = findViewById(R.id.uikit_ai_call_debug_overlay)

    // Must run after all views are found, since it inserts label and hint views next to them and
    // reads their parents.
    applyUiOptions()
    btnHangup.setOnClickListener { finish() }
    btnSubtitle.setOnClickListener { toggleSubtitle() }
    btnMic.setOnClickListener { onMicClicked() }
    btnDebug.visibility = View.GONE // Debug disabled for this Activity
    btnDebug.setOnClickListener { toggleDebugOverlay() }
    applySubtitleVisibility()
    // Draws the IDLE state at once so the status text and orb are set before the controller
    // reports anything.
    renderState(AICallState.IDLE)
    ensureMicrophonePermission()
  }

  /**
   * A granted permission goes straight to onMicrophoneReady; otherwise the launcher callback
   * decides between starting and finishing.
   */
  private fun ensureMicrophonePermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      onMicrophoneReady()
    } else {
      permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  /**
   * Audio focus is requested first, so every exit below either finishes the activity (onDestroy
   * then gives focus back) or releases it directly.
   */
  private fun onMicrophoneReady() {
    requestAudioFocus()
    // A missing robot id becomes an empty string and closes the screen; the companion start
    // already refuses blank ids.
    val robotId = intent.getStringExtra(EXTRA_ROBOT_USER_ID).orEmpty()
    if (robotId.isEmpty()) {
      finish()
      return
    }
    if (uiOptions.showCallTimer) {
      callStartedAt = SystemClock.elapsedRealtime()
      // Clears any pending tick before running one, so repeated calls never start a second chain
      // of ticks.
      modePill.removeCallbacks(callTimerTicker)
      callTimerTicker.run()
    }

    val controller = AICallController(
      robotId,
      object : AICallController.Callbacks {
        override fun onStateChanged(state: AICallState) {
          // Any real state means listening works again, so the retry status is cleared before
          // drawing.
          if (state != AICallState.IDLE) listeningFailed = false
          renderState(state)
        }

        override fun onTranscriptChanged(entries: List<TranscriptEntry>) {
          // Stored before the view updates, because updateHintVisibility and
          // applySubtitleVisibility both read latestEntries.
          latestEntries = entries
          transcriptView?.submit(entries)
          updateHintVisibility()
          applySubtitleVisibility()
        }

        override fun onAudioLevel(level: Float) {
          orb.setLevel(level)
        }

        override fun onError(messageResId: Int) {
          Toast.makeText(this@AICallActivity, messageResId, Toast.LENGTH_SHORT).show()
        }

        override fun onListeningFailed() {
          listeningFailed = true
          // Redraws the current state so the status text switches to the retry message.
          renderState(currentState)
        }

        override fun onAsrServiceUnavailable() {
          showAsrServiceUnavailableDialog()
        }

        override fun onDebugLog(line: String) = Unit
      },
    )
    // On failure the audio focus is given back here and the controller is never stored, so
    // onDestroy has no controller to release.
    if (!controller.start()) {
      abandonAudioFocus()
      finish()
      return
    }
    this.controller = controller
  }

  /**
   * When listening failed and the mic is live, a tap retries listening; when muted, a tap always
   * unmutes first.
   */
  private fun onMicClicked() {
    if (listeningFailed && !isMuted) {
      controller?.retryListening()
    } else {
      toggleMute()
    }
  }

  /**
   * Skipped when the activity is closing or a dialog is already up; the dialog's only button
   * closes the call.
   */
  private fun showAsrServiceUnavailableDialog() {
    if (isFinishing || isDestroyed) return
    if (asrUnavailableDialog?.isShowing == true) return
    val dialog = AtomicAlertDialog(this)
    dialog.init {
      setTitle(getString(R.string.uikit_ai_call_asr_unavailable_title))
      setContent(getString(R.string.uikit_ai_call_asr_unavailable_content))
      confirmButton(getString(R.string.uikit_ai_call_asr_unavailable_exit)) { finish() }
    }
    dialog.show()
    asrUnavailableDialog = dialog
  }

  /**
   * Flips mute and keeps the icon, the controller, the optional label and the status text in step.
   */
  private fun toggleMute() {
    isMuted = !isMuted
    btnMic.setImageResource(
      if (isMuted) R.drawable.uikit_ai_ic_call_mic_off else R.drawable.uikit_ai_ic_call_mic,
    )
    controller?.setMuted(isMuted)
    micLabel?.setText(if (isMuted) R.string.uikit_ai_call_label_unmute else R.string.uikit_ai_call_label_mute)
    renderState(currentState)
  }

  /**
   * Builds optional views from uiOptions: a "connecting" timer pill, a text label row under the
   * buttons and a rotating hint under the status text.
   */
  private fun applyUiOptions() {
    if (uiOptions.showCallTimer) {
      modePill.setText(R.string.uikit_ai_call_connecting)
    }

    // Bottom control bar: optional text labels under each icon
    val bottomRow = btnMic.parent as? LinearLayout ?: return
    // If the button row is not nested in LinearLayouts, the function returns here and neither the
    // labels nor the hint are added.
    val rootLayout = bottomRow.parent as? LinearLayout ?: return
    if (uiOptions.showButtonLabels) {
      val labelRow = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(bottomRow.paddingLeft, 0, bottomRow.paddingRight, 0)
      }
      // Each label is 72 dp wide; with a density of 2.75 that is 198 px.
      val btnWidth = dp(72)
      micLabel = createLabel(this, R.string.uikit_ai_call_label_mute)
      labelRow.addView(micLabel, LinearLayout.LayoutParams(btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
      labelRow.addView(createLabel(this, R.string.uikit_ai_call_label_subtitle),
        LinearLayout.LayoutParams(btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
      labelRow.addView(createLabel(this, R.string.uikit_ai_call_label_hangup),
        LinearLayout.LayoutParams(btnWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
      // Inserts the labels right below the button row.
      val labelIndex = rootLayout.indexOfChild(bottomRow) + 1
      val labelParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(8) }
      rootLayout.addView(labelRow, labelIndex, labelParams)
    }

    // First-time try-saying hint (hidden once the user speaks)
    val hints = uiOptions.sampleHints
    // With no sample hints, hintText stays null and all hint logic is skipped.
    if (hints.isNotEmpty()) {
      (statusText.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.bottomMargin = dp(6)
        statusText.layoutParams = it
      }
      val hintView = TextView(this).apply {
        text = getString(R.string.uikit_ai_call_try_saying, hints.first())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        setTextColor(HINT_COLOR)
        gravity = Gravity.CENTER
        maxLines = 2
        setPadding(dp(32), 0, dp(32), 0)
      }
      hintText = hintView
      // A child position in rootLayout, placing the hint right after the status text; this local
      // is unrelated to the hintIndex field used for rotation.
      val hintIndex = rootLayout.indexOfChild(statusText) + 1
      val hintParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(26) }
      rootLayout.addView(hintView, hintIndex, hintParams)
      // The first rotation happens one interval after the first hint appears.
      hintText?.postDelayed(hintRotator, HINT_INTERVAL_MS)
    }
  }

  private fun createLabel(activity: Context, textRes: Int): TextView = TextView(activity).apply {
    setText(textRes)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    setTextColor(LABEL_COLOR)
    gravity = Gravity.CENTER
    maxLines = 1
  }

  /**
   * The hint is hidden but keeps its space while the user is muted, listening has failed, or the
   * user has said anything non-blank.
   */
  private fun updateHintVisibility() {
    val hint = hintText ?: return
    val hasUserSpeech = latestEntries.any { it.isFromUser && it.text.isNotBlank() }
    hint.visibility = if (hasUserSpeech || isMuted || listeningFailed) View.INVISIBLE else View.VISIBLE
    // Rotation stops for good once the user has spoken; muting or failure only hide the hint.
    if (hasUserSpeech) hint.removeCallbacks(hintRotator)
  }

  /**
   * Converts dp to pixels, truncating; dp(8) at a density of 2.75 is 22.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
  companion object {
    private const val TAG = "AICallActivity"
    private const val EXTRA_ROBOT_USER_ID = "robot_user_id"
    private const val EXTRA_UI_OPTIONS = "ui_options"
    private const val ORB_LAYOUT_ANIM_MS = 320L
    private const val ORB_SIZE_FULL_DP = 280
    private const val ORB_SIZE_COMPACT_DP = 72
    private const val DEBUG_TICK_MS = 200L
    private const val HINT_INTERVAL_MS = 3200L
    private const val HINT_COLOR = 0xFF9FA6FF.toInt()
    private const val LABEL_COLOR = 0xFFB8BDC4.toInt()
    private const val DEBUG_TOGGLE_ON = 0xFF7EE0D8.toInt()
    private const val DEBUG_TOGGLE_OFF = 0xFF8A9099.toInt()

    // Opens the call screen; a blank robot id is ignored and nothing starts.
    @JvmOverloads
    fun start(context: Context, robotUserId: String, uiOptions: AICallUiOptions? = null) {
      if (robotUserId.isBlank()) return
      context.startActivity(
        Intent(context, AICallActivity::class.java)
          .putExtra(EXTRA_ROBOT_USER_ID, robotUserId)
          .apply { uiOptions?.let { putExtra(EXTRA_UI_OPTIONS, it.forIntent()) } },
      )
    }
  }

  /**
   * Saves the current audio mode, then switches to communication mode and takes full audio focus.
   * It uses AudioFocusRequest on Android O and later and the stream-based call on older versions.
   */
  private fun requestAudioFocus() {
    previousAudioMode = audioManager.mode
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioSessionConfigured = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setOnAudioFocusChangeListener(audioFocusListener, Handler(Looper.getMainLooper()))
        .build()
      audioManager.requestAudioFocus(audioFocusRequest!!)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        audioFocusListener,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN,
      )
    }
  }

  private fun abandonAudioFocus() {
    // Makes a second call a no-op until requestAudioFocus runs again.
    if (!audioSessionConfigured) return
    audioSessionConfigured = false
    audioManager.mode = previousAudioMode
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      audioFocusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(audioFocusListener)
    }
  }

  /**
   * The panel needs both the subtitle toggle on and at least one non-blank entry; an empty
   * transcript keeps the large orb.
   */
  private fun shouldShowTranscriptPanel(): Boolean =
    subtitleVisible && latestEntries.any { it.text.isNotBlank() }

  private fun toggleSubtitle() {
    subtitleVisible = !subtitleVisible
    applySubtitleVisibility()
  }

  /**
   * Refreshes the debug overlay every 200 ms and stops on its next tick once debugVisible is
   * false.
   */
  private val debugTicker = object : Runnable {
    override fun run() {
      if (!debugVisible) return
      debugOverlay.setStatus(controller?.debugSnapshot().orEmpty())
      debugOverlay.postDelayed(this, DEBUG_TICK_MS)
    }
  }

  private fun toggleDebugOverlay() {
    debugVisible = !debugVisible
    debugOverlay.visibility = if (debugVisible) View.VISIBLE else View.GONE
    btnDebug.setTextColor(if (debugVisible) DEBUG_TOGGLE_ON else DEBUG_TOGGLE_OFF)
    // Cancels any pending tick before restarting, so toggling never leaves two tick chains
    // running.
    debugOverlay.removeCallbacks(debugTicker)
    if (debugVisible) debugTicker.run()
  }

  /**
   * Creates the TranscriptView the first time the panel must show and fills it with the stored
   * entries. The button icon is always refreshed, and the orb is resized only on a real change.
   */
  private fun applySubtitleVisibility() {
    val show = shouldShowTranscriptPanel()
    if (show && transcriptView == null) {
      transcriptView = TranscriptView(this).apply {
        plainText = uiOptions.plainTranscript
        transcriptContainer.addView(
          this,
          FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          ),
        )
        submit(latestEntries)
      }
    }
    renderSubtitleButton()
    if (show == showingTranscriptPanel) return
    showingTranscriptPanel = show
    // No animation before the orb has been laid out, for example on the first call from onCreate.
    resizeOrb(show, animate = orb.isLaidOut)
  }

  private fun renderSubtitleButton() {
    btnSubtitle.setImageResource(
      if (subtitleVisible) R.drawable.uikit_ai_ic_call_subtitle else R.drawable.uikit_ai_ic_call_subtitle_off,
    )
  }

  /**
   * The compact layout shows the transcript and shrinks the orb to 72 dp with no weight. The full
   * layout hides the transcript and gives the orb container all remaining height at an orb size of
   * 280 dp.
   */
  private fun resizeOrb(compact: Boolean, animate: Boolean) {
    if (animate) {
      // Ends any running transition so a quick re-toggle starts from the final layout rather than
      // mid-animation.
      TransitionManager.endTransitions(root)
      val transition = AutoTransition().apply {
        duration = ORB_LAYOUT_ANIM_MS
        interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)
      }
      TransitionManager.beginDelayedTransition(root, transition)
    }
    transcriptContainer.visibility = if (compact) View.VISIBLE else View.GONE
    val sizeDp = if (compact) ORB_SIZE_COMPACT_DP else ORB_SIZE_FULL_DP
    val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
    orb.layoutParams = orb.layoutParams.apply {
      width = sizePx
      height = sizePx
    }
    orbContainer.layoutParams = (orbContainer.layoutParams as LinearLayout.LayoutParams).apply {
      weight = if (compact) 0f else 1f
      // Height 0 with weight 1 lets the container fill the free space; in compact mode it wraps
      // the small orb.
      height = if (compact) ViewGroup.LayoutParams.WRAP_CONTENT else 0
    }
  }

  private fun renderState(state: AICallState) {
    currentState = state
    // While muted the orb always shows the listening look, whatever the controller reports.
    orb.setState(if (isMuted) AICallState.LISTENING else state)
    // Status text priority: muted first, then listening failure, then the call state; IDLE shows
    // the same text as LISTENING.
    val resId = when {
      isMuted -> R.string.uikit_ai_call_muted
      listeningFailed -> R.string.uikit_ai_call_start_failed_retry
      else -> when (state) {
        AICallState.LISTENING -> R.string.uikit_ai_call_listening
        AICallState.THINKING -> R.string.uikit_ai_call_thinking
        AICallState.SPEAKING -> R.string.uikit_ai_call_speaking
        AICallState.IDLE -> R.string.uikit_ai_call_listening
      }
    }
    statusText.setText(resId)
    updateHintVisibility()
  }

  override fun onStart() {
    super.onStart()
    visible = true
    // Null-safe because the first onStart can come before the controller exists, for example while
    // the permission prompt is open.
    controller?.resume()
  }

  override fun onStop() {
    super.onStop()
    visible = false
    controller?.pause()
  }

  /**
   * Stops all posted Runnables and the dialog before releasing audio and the controller, so no
   * callback touches views of a destroyed activity.
   */
  override fun onDestroy() {
    super.onDestroy()
    TransitionManager.endTransitions(root)
    debugOverlay.removeCallbacks(debugTicker)
    modePill.removeCallbacks(callTimerTicker)
    hintText?.removeCallbacks(hintRotator)
    asrUnavailableDialog?.dismiss()
    asrUnavailableDialog = null
    abandonAudioFocus()
    controller?.release()
    controller = null
  }

  private fun isColorLight(color: Int): Boolean {
    // Weighted RGB brightness above half counts as light; white gives 1.0 and is light, pure red
    // gives 0.299 and is dark.
    return (((color shr 16) and 0xFF) * 0.299 + ((color shr 8) and 0xFF) * 0.587 + (color and 0xFF) * 0.114) / 255 > 0.5
  }
}
