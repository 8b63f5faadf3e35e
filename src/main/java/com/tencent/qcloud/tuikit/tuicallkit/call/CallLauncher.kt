/*
 * Turns each change in the call store's active call and own participant status into one
 * presentation: an incoming banner, the full-screen call window, a background notification, or a
 * full teardown. Alongside that it runs an AI transcriber tied to the accepted call and blocks
 * repeated accept, reject and hang-up requests. It picks a default audio route once a call
 * connects and closes the microphone and camera that were opened for a call that has ended. All
 * state lives in this singleton's fields, and init must run before any flow drives routing. Stored
 * call ids and a generation counter turn late callbacks from an older call into no-ops.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.CallActivity
import com.tencent.qcloud.tuikit.tuicallkit.call.incoming.IncomingBannerView
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContactLoader
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.ai.AITranscriberStore
import io.trtc.tuikit.atomicxcore.api.ai.SourceLanguage
import io.trtc.tuikit.atomicxcore.api.ai.TranscriptionConfig
import io.trtc.tuikit.atomicxcore.api.call.CallEndReason
import io.trtc.tuikit.atomicxcore.api.call.CallListener
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceInfo
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Coordinates call state-driven UI, transcription, audio routing and lifecycle cleanup.
 */
object CallLauncher {

  /**
   * Matched against deviceId entries in DeviceStore's speaker list. prepareCall uses
   * SPEAKERPHONE_ID for video calls and EARPIECE_ID for other calls, and teardownCall restores
   * SPEAKERPHONE_ID.
   */
  private const val EARPIECE_ID = "speaker_0"
  private const val SPEAKERPHONE_ID = "speaker_1"

  internal val logger = CallKitLogger.getLogger("CallLauncher")

  /**
   * Set by respondIncoming and cleared by resetAnswering after the SDK replies. While it is true,
   * further accept or reject requests are dropped.
   */
  internal var isAnswering = false
  /**
   * Set by hangup and cleared by resetHangingUp after the SDK replies, so repeated taps send one
   * hang-up.
   */
  internal var isHangingUp = false
  // Call whose banner is already expanded. Prevents an in-app banner from reappearing after the
  // user taps it.
  internal var expandedIncomingCallId = ""
  // Group invitation that was already rejected, so each one is rejected only once.
  internal var lastRejectedGroupCallId = ""
  // Call whose default audio route has already been set up.
  internal var preparedCallId = ""
  /**
   * Pending coroutine from prepareCall. selectAudioRoute and teardownCall cancel it, so a later
   * manual or post-call route is not overwritten.
   */
  private var defaultAudioRouteJob: Job? = null

  private val callListener = object : CallListener() {
    override fun onCallEnded(
      callId: String,
      mediaType: CallMediaType,
      reason: CallEndReason,
      userId: String,
    ) {
      // The end event is handled inside scope, so UI teardown and toasts run on the main
      // dispatcher.
      scope.launch { handleCallEnded(reason, userId) }
    }
  }

  fun init() {
    scope.launch {
      // Emits whenever either flow changes. The values are ignored because routeToCurrentState
      // reads the current snapshot itself.
      combine(
        CallStore.shared.observerState.activeCall,
        CallStore.shared.observerState.selfInfo,
      ) { _, _ -> }.collect { routeToCurrentState() }
    }
    // Each time a non-null top activity is reported, the call screen is requested again.
    // showCallViewIfNeeded returns at once when there is no active call.
    CallKitContext.addTopActivityObserver { activity ->
      if (activity != null) {
        scope.launch { showCallViewIfNeeded() }
      }
    }
    CallStore.shared.addListener(callListener)
    // Reference the ringtone player so it is initialized together with the launcher.
    Ringtone
    setupTranscriptionObserver()
  }

  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the long-lived collectors
   * started in init.
   */
  internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  // --- Transcription ---

  internal var transcriber: AITranscriberStore? = null
  /**
   * Call id the current transcriber was created for. It is empty when no transcriber is running.
   */
  internal var runningCallId = ""
  /**
   * Language last sent to the transcriber, compared against the config to detect a change
   * mid-call.
   */
  private var appliedLanguage: SourceLanguage? = null
  // Monotonic token ensures that a slow `startTranscription` callback from an older call cannot act on the current transcriber after rapid hang-up + redial.
  internal var transcriptionGeneration = 0

  private fun setupTranscriptionObserver() {
    // Both flows feed the same idempotent decision, so extra emissions only repeat checks.
    scope.launch { CallStore.shared.observerState.activeCall.collect { applyTranscriptionState() } }
    scope.launch { CallStore.shared.observerState.selfInfo.collect { applyTranscriptionState() } }
    // Switching transcription in the settings mid-call applies at once.
    scope.launch { TranscriptionChangedObserverTask().run() }
  }

  private fun getSourceLanguage(): SourceLanguage {
    // Any other value, including an empty one, falls back to CHINESE_ENGLISH. For example, "fr"
    // yields CHINESE_ENGLISH.
    return when (CallKitConfig.shared.transcriptionSourceLanguage) {
      "en" -> SourceLanguage.ENGLISH
      "ja" -> SourceLanguage.JAPANESE
      "ar" -> SourceLanguage.ARABIC
      "zh" -> SourceLanguage.CHINESE
      else -> SourceLanguage.CHINESE_ENGLISH
    }
  }

  /**
   * Stops when transcription is disabled, no call exists or the user has not accepted. It only
   * updates the language when the same call is already transcribing, and otherwise starts a new
   * transcriber. Example: the config switches from "en" to "ja" during call A, so only
   * updateTranscriberLanguages runs.
   */
  internal fun applyTranscriptionState() {
    val observer = CallStore.shared.observerState
    val call = observer.activeCall.value
    if (!CallKitConfig.shared.enableAITranscriber || call.callId.isEmpty() ||
      observer.selfInfo.value.status != CallParticipantStatus.Accept
    ) {
      stopTranscriber()
      return
    }

    if (transcriber != null && runningCallId == call.callId) {
      if (appliedLanguage != getSourceLanguage()) updateTranscriberLanguages()
      return
    }

    startTranscriber(call.callId)
  }

  private fun startTranscriber(callId: String) {
    // stopTranscriber bumps the generation before the increment here. If the generation was 4, the
    // stop makes it 5 and this call captures 6.
    stopTranscriber()
    val generation = ++transcriptionGeneration
    val store = AITranscriberStore.create(callId)
    transcriber = store
    runningCallId = callId
    appliedLanguage = getSourceLanguage()
    store.startTranscription(
      getSourceLanguage(),
      TranscriptionConfig(true),
      object : CompletionHandler {
        override fun onSuccess() {
          // If this store was replaced, the generation moved on, the call changed or the user is
          // no longer accepted, this store is stopped directly. stopTranscriber cannot do it
          // because it no longer holds the reference.
          if (transcriber !== store || transcriptionGeneration != generation ||
            CallStore.shared.observerState.activeCall.value.callId != callId ||
            CallStore.shared.observerState.selfInfo.value.status != CallParticipantStatus.Accept
          ) {
            store.stopTranscription(null)
          }
        }

        override fun onFailure(code: Int, desc: String) {
          logger.warn("startTranscription failed: code=$code")
          // Only the current generation clears the fields, so a late failure from an older start
          // cannot tear down a newer transcriber.
          if (transcriptionGeneration == generation) stopTranscriber()
        }
      },
    )
  }

  private fun updateTranscriberLanguages() {
    // Recorded before the request, so repeated state emissions do not resend it. After a failed
    // update, nothing is resent until the configured language changes again.
    appliedLanguage = getSourceLanguage()
    transcriber?.updateTranscription(
      getSourceLanguage(),
      TranscriptionConfig(true),
      object : CompletionHandler {
        override fun onSuccess() {}
        override fun onFailure(code: Int, desc: String) {
          logger.warn("updateTranscription failed: code=$code")
        }
      },
    )
  }

  private fun stopTranscriber() {
    // Invalidates pending start callbacks. The fields are then cleared whatever the outcome of
    // stopTranscription.
    transcriptionGeneration += 1
    transcriber?.stopTranscription(object : CompletionHandler {
      override fun onSuccess() {}
      override fun onFailure(code: Int, desc: String) {
        logger.warn("stopTranscription failed: code=$code")
      }
    })
    transcriber = null
    runningCallId = ""
    appliedLanguage = null
  }

  /** Ask the SDK to end the active call, once at a time. */
  fun hangup() {
    val callId = CallStore.shared.observerState.activeCall.value.callId
    // Skipped while a hang-up is in flight or when there is no call to end.
    if (isHangingUp || callId.isEmpty()) return
    isHangingUp = true
    CallStore.shared.hangup(object : CompletionHandler {
      override fun onSuccess() {
        resetHangingUp()
      }

      override fun onFailure(code: Int, desc: String) {
        logger.warn("Hang up failed: code=$code")
        resetHangingUp()
      }
    })
  }

  fun acceptIncoming() {
    val observer = CallStore.shared.observerState
    val callId = observer.activeCall.value.callId
    // Only a call that is still waiting for the local user can be accepted.
    if (callId.isEmpty() || observer.selfInfo.value.status != CallParticipantStatus.Waiting) {
      return
    }
    if (ContextCompat.checkSelfPermission(
        CallKitContext.requireContext(),
        Manifest.permission.RECORD_AUDIO,
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      respondIncoming(accept = true)
      return
    }
    // Without microphone permission, the permission request is made from the call screen when it
    // is on top. Otherwise the full call screen is opened and the call is not yet accepted.
    val topActivity = CallKitContext.topActivity()
    if (topActivity is CallActivity) {
      // At this point the call screen is already foreground; ask in its context.
      topActivity.requestMicrophoneBeforeAnswer {
        // The call may have ended or changed while the permission dialog was open, so the same
        // call must still be waiting.
        if (observer.activeCall.value.callId == callId &&
          observer.selfInfo.value.status == CallParticipantStatus.Waiting
        ) {
          respondIncoming(accept = true)
        }
      }
      return
    }
    // Open the full call screen for this invitation and keep the banner from coming back.
    expandedIncomingCallId = callId
    CallWindow.dismissBanner()
    showCallViewIfNeeded()
  }

  fun rejectIncoming() = respondIncoming(accept = false)

  /**
   * A single flag covers both accept and reject, so only one response is in flight at a time.
   */
  internal fun respondIncoming(accept: Boolean) {
    if (isAnswering) return
    isAnswering = true
    val handler = object : CompletionHandler {
      override fun onSuccess() = resetAnswering()
      override fun onFailure(code: Int, desc: String) {
        logger.warn("${if (accept) "Accept" else "Reject"} failed: code=$code")
        resetAnswering()
      }
    }
    if (accept) CallStore.shared.accept(handler) else CallStore.shared.reject(handler)
  }

  internal fun resetHangingUp() {
    // Cleared through the main scope, so the write happens on the main dispatcher.
    scope.launch { isHangingUp = false }
  }

  internal fun resetAnswering() {
    scope.launch { isAnswering = false }
  }

  /** Choose the single user-visible presentation from the global call snapshot. */
  internal fun routeToCurrentState() {
    val call = CallStore.shared.observerState.activeCall.value
    val localUserId = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
    // Requiring a non-empty inviterId keeps an empty inviter from matching an empty login id.
    val isSelfCaller = call.inviterId.isNotEmpty() && call.inviterId == localUserId
    val selfStatus = CallStore.shared.observerState.selfInfo.value.status

    if (call.callId.isEmpty()) {
      dismissAllCallUI()
      return
    }
    if (!CallKitConfig.shared.enableGroupCalls && call.chatGroupId.isNotEmpty()) {
      // Group calls are disabled: hide the call UI and reject each incoming group invitation once.
      dismissAllCallUI()
      // Example: group call "g1" is emitted twice while Waiting. The first emission records "g1"
      // and rejects it, and the second is skipped.
      if (!isSelfCaller && selfStatus == CallParticipantStatus.Waiting &&
        lastRejectedGroupCallId != call.callId
      ) {
        lastRejectedGroupCallId = call.callId
        rejectIncoming()
      }
      return
    }
    when (selfStatus) {
      CallParticipantStatus.Waiting -> {
        if (isSelfCaller) {
          prepareCall(call.callId)
          showCallViewIfNeeded()
          Ringtone.startDialTone()
        } else {
          val bannerEnabled = CallKitConfig.shared.enableIncomingBanner
          val alreadyExpanded = expandedIncomingCallId == call.callId
          val fullScreenVisible = CallWindow.isShowing()
          val foreground = CallKitContext.isForeground
          // Example: banner enabled, app in foreground, call not expanded and no full screen
          // showing gives the banner. Any one of these being false gives the full screen.
          val showBanner = bannerEnabled && !alreadyExpanded && !fullScreenVisible && foreground
          logger.info(
            "incoming route: enabled=${bannerEnabled} foreground=${foreground} " +
              "expanded=${alreadyExpanded} fullScreen=${fullScreenVisible} " +
              "target=${if (showBanner) "banner" else "fullscreen"}",
          )
          // In the background an incoming call is announced by a notification; in the foreground
          // by the banner or the full call screen.
          if (foreground) {
            // Removes a notification posted while the app was in the background, now that the
            // in-app UI announces the call.
            cancelIncomingNotification()
            if (showBanner) showIncomingBanner() else showCallViewIfNeeded(restoreRingingCall = true)
          } else {
            postIncomingNotification()
          }
          Ringtone.startRinging()
        }
      }
      CallParticipantStatus.Accept -> {
        cancelIncomingNotification()
        CallWindow.dismissBanner()
        prepareCall(call.callId)
        showCallViewIfNeeded()
        Ringtone.stopAll()
      }
      else -> Unit
    }
  }

  private fun showIncomingBanner() {
    // Keeps a repeated routing pass from stacking a second banner.
    if (CallWindow.isBannerShowing()) return
    val activity = CallKitContext.topActivity()
    // Uses the top activity when there is one, otherwise the application context.
    val displayContext = activity ?: CallKitContext.requireContext()
    val mediaType = CallStore.shared.observerState.activeCall.value.mediaType
    val banner = IncomingBannerView(displayContext, mediaType).apply {
      reload()
      setOnAccept { acceptIncoming() }
      setOnReject { rejectIncoming() }
      // Expanding marks the call so routing shows the full screen instead of the banner from then
      // on.
      setOnExpand {
        expandedIncomingCallId = CallStore.shared.observerState.activeCall.value.callId
        CallWindow.dismissBanner()
        showCallViewIfNeeded()
      }
    }
    CallWindow.showBanner(banner)
  }

  internal fun showCallViewIfNeeded(restoreRingingCall: Boolean = false) {
    val callId = CallStore.shared.observerState.activeCall.value.callId
    if (callId.isEmpty()) return
    try {
      // restoreRingingCall is true only on the callee's foreground full-screen path.
      CallWindow.showFullScreen(callId, restoreRingingCall)
    } catch (e: RuntimeException) {
      // Failures are logged rather than rethrown, so the ringtone steps after this call in routing
      // still run.
      logger.warn("Could not open call screen: ${e.javaClass.simpleName}")
    }
  }

  /**
   * Stops sounds, removes every UI surface and the notification, stops the keep-alive service and
   * releases devices. Resetting expandedIncomingCallId lets the next call show a banner again.
   */
  private fun dismissAllCallUI() {
    Ringtone.stopAll()
    CallWindow.dismissBanner()
    cancelIncomingNotification()
    CallWindow.dismiss()
    CallKeepAliveService.stop(CallKitContext.requireContext())
    teardownCall()
    expandedIncomingCallId = ""
  }

  internal fun handleCallEnded(reason: CallEndReason, endedByUserId: String) {
    dismissAllCallUI()
    // Only explain an end that the other side caused.
    val localUserId = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
    // No toast when the local user ended the call.
    if (endedByUserId == localUserId) return
    val context = CallKitContext.requireContext()
    when (reason) {
      // Reject and LineBusy share one message. Reasons not listed end silently.
      CallEndReason.Reject, CallEndReason.LineBusy ->
        CallKitToast.show(context.getString(R.string.tuicallkit_call_peer_rejected))
      CallEndReason.NoResponse ->
        CallKitToast.show(context.getString(R.string.tuicallkit_call_peer_no_answer))
      CallEndReason.Canceled ->
        CallKitToast.show(context.getString(R.string.tuicallkit_call_peer_canceled))
      CallEndReason.Hangup ->
        CallKitToast.show(context.getString(R.string.tuicallkit_call_call_ended))
      else -> Unit
    }
  }

  // --- Incoming-call notification ---

  private const val INCOMING_CHANNEL_ID = "tuicallkit_incoming_call"
  /**
   * A fixed id means a later notify replaces the current incoming notification and one cancel
   * removes it.
   */
  private const val INCOMING_NOTIFICATION_ID = 4201
  /**
   * Call already announced, which stops every flow emission from reposting.
   * cancelIncomingNotification clears it.
   */
  internal var incomingNotificationCallId = ""

  private fun postIncomingNotification() {
    val observer = CallStore.shared.observerState
    // Returns when there is no active call.
    val call = observer.activeCall.takeIf { it.value.callId.isNotEmpty() }?.value ?: return
    if (call.callId == incomingNotificationCallId) return
    val context = CallKitContext.requireContext()
    // POST_NOTIFICATIONS is a runtime permission from API 33.
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // Without notification permission the invitation is not announced.
      return
    }

    try {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Notification channels exist from API 26. Creating an existing channel id again does not
      // fail.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
          NotificationChannel(
            INCOMING_CHANNEL_ID,
            context.getString(R.string.tuicallkit_incoming_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
          ),
        )
      }
      val mediaPrompt = context.getString(
        if (call.mediaType == CallMediaType.Video) R.string.tuicallkit_incoming_video
        else R.string.tuicallkit_incoming_audio,
      )
      val prompt = if (CallKitConfig.shared.enableMuteMode) {
        mediaPrompt + context.getString(R.string.tuicallkit_incoming_muted_suffix)
      } else {
        mediaPrompt
      }
      // Only the first post may use a full-screen intent. The refresh passes false, so updating
      // the notification does not relaunch the call screen.
      if (notifyIncoming(
          context = context,
          callId = call.callId,
          title = call.inviterId,
          content = prompt,
          allowFullScreen = true,
        )
      ) {
        incomingNotificationCallId = call.callId
        // Refresh the notification once the caller's profile has loaded, if it is still ringing.
        CallKitContactLoader.load(listOf(call.inviterId)) { _, _, _, _ ->
          if (CallStore.shared.observerState.activeCall.value.callId == call.callId &&
            observer.selfInfo.value.status == CallParticipantStatus.Waiting
          ) {
            notifyIncoming(
              context = context,
              callId = call.callId,
              title = call.inviterId,
              content = prompt,
              allowFullScreen = false,
            )
          }
        }
      }
    } catch (e: SecurityException) {
      logger.warn("incoming notification denied: ${e.message}")
    } catch (e: Exception) {
      logger.warn("incoming notification failed: ${e.javaClass.simpleName}")
    }
  }

  /**
   * Returns true once a notification was posted. The full-screen variant is tried first when
   * allowed, and otherwise, or after it throws, a plain notification is posted.
   */
  internal fun notifyIncoming(
    context: Context,
    callId: String,
    title: String,
    content: String,
    allowFullScreen: Boolean,
  ): Boolean {
    var notified = false
    try {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Using the call id's hash as request code, with FLAG_UPDATE_CURRENT, refreshes the extras
      // for the same call. FLAG_IMMUTABLE is required for PendingIntents from API 31.
      val contentIntent = PendingIntent.getActivity(
        context,
        callId.hashCode(),
        Intent(context, CallActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(CallActivity.EXTRA_EXPECTED_CALL_ID, callId),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(context, INCOMING_CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH)
      }
      notificationBuilder
        .setSmallIcon(R.drawable.tuicallkit_icon_accept)
        .setContentTitle(title)
        .setContentText(content)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(contentIntent)
      if (allowFullScreen) {
        try {
          // API 34 asks NotificationManager, below Q it is always allowed, and from Q through 33
          // it checks the USE_FULL_SCREEN_INTENT permission.
          val canUseFullScreenIntent = if (Build.VERSION.SDK_INT >= 34) {
            manager.canUseFullScreenIntent()
          } else {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
              ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FULL_SCREEN_INTENT) ==
              PackageManager.PERMISSION_GRANTED
          }
          if (canUseFullScreenIntent) {
            notificationBuilder.setFullScreenIntent(contentIntent, true)
            manager.notify(INCOMING_NOTIFICATION_ID, notificationBuilder.build())
            return true
          }
        } catch (e: RuntimeException) {
          logger.warn("Full-screen incoming notification failed: ${e.javaClass.simpleName}")
          // Drops the full-screen intent so the plain notify below can still succeed.
          notificationBuilder.setFullScreenIntent(null, false)
        }
      }
      manager.notify(INCOMING_NOTIFICATION_ID, notificationBuilder.build())
      notified = true
    } catch (e: RuntimeException) {
      logger.warn("Incoming notification failed: ${e.javaClass.simpleName}")
    }
    return notified
  }

  private fun cancelIncomingNotification() {
    // Cleared first, so the next background incoming call is posted anew.
    incomingNotificationCallId = ""
    val context = CallKitContext.requireContext()
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.cancel(INCOMING_NOTIFICATION_ID)
  }

  /**
   * Runs once per call id. The coroutine waits until the user accepts or the call changes, and
   * then selects the route only if the call is unchanged. Example: for a video call with no
   * SPEAKERPHONE_ID entry in the speaker list, nothing is selected.
   */
  private fun prepareCall(callId: String) {
    if (preparedCallId == callId) return
    preparedCallId = callId
    defaultAudioRouteJob?.cancel()
    val observer = CallStore.shared.observerState
    val routeId = if (observer.activeCall.value.mediaType == CallMediaType.Video) {
      SPEAKERPHONE_ID
    } else {
      EARPIECE_ID
    }
    val deviceStore = DeviceStore.shared()
    defaultAudioRouteJob = scope.launch {
      // Apply the default route once this call is connected.
      observer.selfInfo.first {
        it.status == CallParticipantStatus.Accept || observer.activeCall.value.callId != callId
      }
      if (observer.activeCall.value.callId != callId) return@launch
      deviceStore.deviceState.speakerList.value
        .firstOrNull { it.deviceId == routeId }
        ?.let { deviceStore.setCurrentSpeaker(it) }
    }
  }

  fun selectAudioRoute(device: DeviceInfo) {
    // A manual choice must not be overwritten by the pending default route.
    defaultAudioRouteJob?.cancel()
    defaultAudioRouteJob = null
    DeviceStore.shared().setCurrentSpeaker(device)
  }

  // MARK: - Device scoping

  private var microphoneCallId = ""
  private var cameraCallId = ""

  fun hasOpenedMicrophone(callId: String): Boolean =
    callId.isNotEmpty() && microphoneCallId == callId

  fun trackOpenedMicrophone(callId: String) {
    microphoneCallId = callId
  }

  fun trackOpenedCamera(callId: String) {
    cameraCallId = callId
  }

  /**
   * Closes the microphone or camera only when no call is active or the tracked id is the active
   * call, so devices opened for a different live call stay open. Then, if a call was prepared, the
   * speakerphone is selected if it is listed.
   */
  private fun teardownCall() {
    val activeCallId = CallStore.shared.observerState.activeCall.value.callId
    if (microphoneCallId.isNotEmpty() &&
      (activeCallId.isEmpty() || microphoneCallId == activeCallId)
    ) {
      microphoneCallId = ""
      DeviceStore.shared().closeLocalMicrophone()
    }
    if (cameraCallId.isNotEmpty() &&
      (activeCallId.isEmpty() || cameraCallId == activeCallId)
    ) {
      cameraCallId = ""
      DeviceStore.shared().closeLocalCamera()
    }
    defaultAudioRouteJob?.cancel()
    defaultAudioRouteJob = null
    if (preparedCallId.isEmpty()) return
    preparedCallId = ""
    val deviceStore = DeviceStore.shared()
    val speakerphone = deviceStore.deviceState.speakerList.value
      .firstOrNull { it.deviceId == SPEAKERPHONE_ID } ?: return
    // Leave the speakerphone selected once the prepared call is over.
    deviceStore.setCurrentSpeaker(speakerphone)
  }
}
