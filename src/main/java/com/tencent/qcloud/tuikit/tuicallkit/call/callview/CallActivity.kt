/*
 * Runs the full-screen screen for one active call. onCreate checks the store's active call against
 * the launch intent, sets up the window and CallView, registers with CallWindow, and unless the
 * call starts minimized, requests permissions and opens devices. Device opening goes through
 * ensurePermissions, which queues runtime permission requests by request code so only one system
 * dialog is pending at a time; onRequestPermissionsResult runs the matching callback and starts
 * the next queued request. Callbacks recheck the active call id against displayedCallId because
 * the call can end or change while a dialog is open.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKeepAliveService
import com.tencent.qcloud.tuikit.tuicallkit.call.CallKitConfig
import com.tencent.qcloud.tuikit.tuicallkit.call.CallLauncher
import com.tencent.qcloud.tuikit.tuicallkit.call.CallWindow
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitToast
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallParticipantStatus
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.device.DeviceStore
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 通话全屏页面。
 */
class CallActivity : AppCompatActivity() {

    companion object {
        /**
         * When present in the launch intent, it must equal the store's active call id or onCreate
         * finishes; onNewIntent adopts only intents whose value equals displayedCallId.
         */
        const val EXTRA_EXPECTED_CALL_ID = "expectedCallId"
        /**
         * nextRequestCode increments before returning, so the first request uses 3202.
         */
        private const val PERMISSION_REQUEST_BASE = 3201
    }

    private lateinit var callView: CallView
    /**
     * Allows only one microphone-opening flow at a time; it is set before the permission request
     * and cleared on each exit path of the callback and of the open result.
     */
    internal var openingMicrophone = false
    /**
     * True while the dialog started by startNextPermissionRequest awaits its result; later
     * requests wait in pendingPermissions.
     */
    private var permissionRequestInFlight = false
    /**
     * Blocks a second answer-time microphone request while one is pending.
     */
    private var requestingAnswerPermission = false
    /**
     * Call id captured in onCreate; while it is empty, isDisplayCallActive returns false.
     */
    internal var displayedCallId = ""
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * FIFO of request code and callback for every request that had missing permissions, including
     * the one in flight.
     */
    private val pendingPermissionCallbacks = ArrayDeque<Pair<Int, (Boolean) -> Unit>>()
    /**
     * Missing-permission arrays for queued requests not yet launched, keyed by request code; the
     * in-flight request has no entry here.
     */
    private val pendingPermissions = mutableMapOf<Int, Array<String>>()
    private var nextCode = PERMISSION_REQUEST_BASE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 防护：通话已结束时不创建页面
        val callId = CallStore.shared.observerState.activeCall.value.callId
        val launchedCallId = intent.getStringExtra(EXTRA_EXPECTED_CALL_ID)
        // Finishes when there is no active call, or when the intent names a call other than the
        // active one.
        if (callId.isEmpty() || (launchedCallId != null && launchedCallId != callId)) {
            finish()
            return
        }
        displayedCallId = callId
        // Read early because a minimized start returns before notification permission and device
        // opening.
        val startMinimized = CallWindow.isMinimized(displayedCallId)

        // 锁屏唤醒：来电时亮屏
        if (isIncomingRinging()) {
            // API 27 and up use the activity methods; older versions fall back to window flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                )
            }
        }

        applyScreenOrientation()

        // 边到边全屏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.tuicallkit_audio_background_bottom)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.tuicallkit_audio_background_bottom)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars = false

        callView = CallView(this)
        // The minimize button is wired only when picture-in-picture exists, so on other devices
        // minimizeCall is never reached from the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            callView.setOnMinimizeClickListener { minimizeCall() }
        }

        setContentView(callView)
        CallWindow.attach(this)
        wirePanelPermissions(callView)

        // 拦截返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The back press is consumed, so the screen closes only through finishCallScreen or
            // when the call ends.
            override fun handleOnBackPressed() { /* 不退出 */ }
        })

        if (startMinimized) return

        // A ringing incoming call skips the notification prompt here.
        if (!isIncomingRinging()) {
            requestNotificationPermissionIfNeeded()
        }
        ensureDevices()
    }

    internal fun minimizeCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isFinishing) return
        if (CallWindow.isMinimized(displayedCallId)) return
        val activeCall = CallStore.shared.observerState.activeCall.value
        // Refuses when the call has ended, is another call, or is still ringing as incoming.
        if (activeCall.callId.isEmpty() || activeCall.callId != displayedCallId ||
            isIncomingRinging()
        ) {
            return
        }
        // Square window; on Android 12 and up seamless resize is turned on only for video calls.
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(1, 1))
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setSeamlessResizeEnabled(activeCall.mediaType == CallMediaType.Video)
                }
            }
            .build()
        // enterPictureInPictureMode can throw when picture-in-picture is unavailable, so a throw
        // counts as not entered and shows the unsupported toast.
        val entered = runCatching {
            enterPictureInPictureMode(params)
        }.getOrDefault(false)
        if (entered) {
            CallWindow.setMinimized(activeCall.callId)
        } else {
            CallKitToast.show(getString(R.string.tuicallkit_call_minimize_unsupported))
        }
    }

    private fun applyScreenOrientation() {
        // Config value 1 gives sensor landscape, 2 gives full sensor, and any other value gives
        // portrait.
        requestedOrientation = when (CallKitConfig.shared.screenOrientation) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            2 -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Incoming ringing means own status is Waiting and the inviter is non-empty and not the
     * logged-in user; with no login info the user id is empty, so any non-empty inviter qualifies.
     */
    private fun isIncomingRinging(): Boolean {
        val store = CallStore.shared.observerState
        val currentUserId = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
        val inviterId = store.activeCall.value.inviterId
        return store.selfInfo.value.status == CallParticipantStatus.Waiting &&
            inviterId.isNotEmpty() && inviterId != currentUserId
    }

    private fun wirePanelPermissions(callView: CallView) {
        // The microphone handler forwards the panel's completion; the camera handler asks for
        // CAMERA and calls openCamera only if granted and the call is still displayed.
        callView.setPermissionHandlers(
            { completion -> openMicrophoneWithPermission(completion) },
            { openCamera ->
                ensurePermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
                    if (!isDisplayCallActive()) return@ensurePermissions
                    if (granted) {
                        CallLauncher.trackOpenedCamera(displayedCallId)
                        openCamera()
                    } else {
                        CallKitToast.show(getString(R.string.tuicallkit_permission_camera_required))
                    }
                }
            },
        )
    }

    private fun ensureDevices() {
        val isVideo = CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video
        // For a ringing incoming video call the camera may open at once, but the microphone waits
        // until own status becomes Accept; that wait is cancelled in onDestroy.
        if (isIncomingRinging()) {
            if (isVideo) {
                ensurePermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
                    if (granted && isDisplayCallActive()) {
                        CallLauncher.trackOpenedCamera(displayedCallId)
                        DeviceStore.shared().openLocalCamera(true, null)
                    }
                }
            }
            activityScope.launch {
                CallStore.shared.observerState.selfInfo.first { it.status == CallParticipantStatus.Accept }
                openMicrophoneWithPermission(null)
            }
            return
        }
        // Outgoing or connected calls open the microphone immediately; for video, the keep-alive
        // service also starts once the camera opens.
        openMicrophoneWithPermission(null)
        if (isVideo) {
            ensurePermissions(arrayOf(Manifest.permission.CAMERA)) { granted ->
                if (granted && isDisplayCallActive()) {
                    CallLauncher.trackOpenedCamera(displayedCallId)
                    DeviceStore.shared().openLocalCamera(true, null)
                    startKeepAliveService()
                }
            }
        }
    }

    internal fun requestMicrophoneBeforeAnswer(onGranted: () -> Unit) {
        // Returns quietly if a request is already pending or the call is no longer ringing;
        // onGranted runs only if it is still ringing after the dialog.
        if (requestingAnswerPermission || !isIncomingRinging()) return
        requestingAnswerPermission = true
        ensurePermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
            requestingAnswerPermission = false
            if (isFinishing || isDestroyed || !isIncomingRinging()) return@ensurePermissions
            if (granted) {
                onGranted()
            } else {
                CallKitToast.show(getString(R.string.tuicallkit_permission_microphone_required))
            }
        }
    }

    /**
     * A null completion marks an automatic open, which is skipped once CallLauncher has recorded
     * the microphone for this call; a panel request with a completion proceeds regardless.
     */
    private fun openMicrophoneWithPermission(completion: CompletionHandler?) {
        val store = CallStore.shared.observerState
        val openedCallId = store.activeCall.value.callId
        // Fails at once with code -1 when the call is not displayed or another open is running.
        if (!isDisplayCallActive() || openingMicrophone) {
            completion?.onFailure(-1, "Microphone request is unavailable")
            return
        }
        if (completion == null && CallLauncher.hasOpenedMicrophone(openedCallId)) return
        openingMicrophone = true
        ensurePermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
            if (isFinishing || isDestroyed || store.activeCall.value.callId != openedCallId) {
                openingMicrophone = false
                return@ensurePermissions
            }
            if (!granted) {
                openingMicrophone = false
                val desc = getString(R.string.tuicallkit_permission_microphone_required)
                completion?.onFailure(-1, desc)
                CallKitToast.show(desc)
                return@ensurePermissions
            }
            // The result may arrive off the main thread, so state changes are moved to the UI
            // thread.
            DeviceStore.shared().openLocalMicrophone(object : CompletionHandler {
                override fun onSuccess() {
                    runOnUiThread {
                        openingMicrophone = false
                        val activeCallId = store.activeCall.value.callId
                        if (activeCallId != openedCallId) {
                            // If the call ended meanwhile, the microphone is closed again; if a
                            // different call is now active, it is left as is.
                            if (activeCallId.isEmpty()) DeviceStore.shared().closeLocalMicrophone()
                            return@runOnUiThread
                        }
                        CallLauncher.trackOpenedMicrophone(openedCallId)
                        startKeepAliveService()
                        // completion gets success only while this activity still shows the call.
                        if (isDisplayCallActive()) completion?.onSuccess()
                    }
                }

                override fun onFailure(code: Int, desc: String) {
                    runOnUiThread {
                        openingMicrophone = false
                        if (isFinishing || isDestroyed || store.activeCall.value.callId != openedCallId) {
                            return@runOnUiThread
                        }
                        CallKitLogger.getLogger("CallActivity")
                            .warn("Opening microphone failed: code=$code")
                        CallKitToast.show(getString(R.string.tuicallkit_microphone_open_failed))
                        completion?.onFailure(code, desc)
                    }
                }
            })
        }
    }

    internal fun startKeepAliveService() {
        val isVideo = CallStore.shared.observerState.activeCall.value.mediaType == CallMediaType.Video
        // Called after the microphone opens and after the camera opens in an outgoing video call.
        CallKeepAliveService.start(this, isVideo)
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // The result is ignored; only the prompt matters.
        ensurePermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) {}
    }

    /**
     * Only missing permissions are requested; when none are missing, the callback runs
     * synchronously before this returns.
     */
    private fun ensurePermissions(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()
        if (missing.isEmpty()) {
            onResult(true)
            return
        }
        // Example: the first request gets 3202 and opens a dialog; a second one during it gets
        // 3203 and its array waits in pendingPermissions until 3202's result arrives and 3203
        // becomes the head of the queue.
        val code = nextRequestCode()
        pendingPermissionCallbacks.addLast(code to onResult)
        if (permissionRequestInFlight) {
            pendingPermissions[code] = missing
        } else {
            startNextPermissionRequest(missing, code)
        }
    }

    private fun startNextPermissionRequest(permissions: Array<String>, requestCode: Int) {
        permissionRequestInFlight = true
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An unknown code resets only the in-flight flag.
        val request = pendingPermissionCallbacks.firstOrNull { it.first == requestCode }
        if (request == null) {
            permissionRequestInFlight = false
            return
        }
        pendingPermissionCallbacks.remove(request)
        // Empty grantResults, as when the request is interrupted, count as denied.
        request.second(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        // Reset after the callback, so a request made inside the callback is queued behind earlier
        // ones and the head below is launched first.
        permissionRequestInFlight = false
        pendingPermissionCallbacks.firstOrNull()?.let { next ->
            pendingPermissions.remove(next.first)?.let { startNextPermissionRequest(it, next.first) }
        }
    }

    /**
     * Codes only grow from the base and are never reused.
     */
    private fun nextRequestCode(): Int {
        nextCode += 1
        return nextCode
    }

    internal fun finishCallScreen() {
        finish()
    }

    /**
     * True only while this activity is alive and the store's active call is the displayed one.
     */
    internal fun isDisplayCallActive(): Boolean =
        !isFinishing && !isDestroyed && displayedCallId.isNotEmpty() &&
            CallStore.shared.observerState.activeCall.value.callId == displayedCallId

    override fun onStart() {
        super.onStart()
        // Keeps the screen on only while the activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onStop()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // callView is lateinit and stays unset when onCreate finished early.
        if (::callView.isInitialized) callView.setPictureInPictureMode(isInPictureInPictureMode)
    }

    override fun onResume() {
        super.onResume()
        // A resume inside picture-in-picture is not reported to CallWindow as a full-screen
        // resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        CallWindow.onFullScreenResumed(displayedCallId)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents for other calls, or arriving after the call ended, are dropped and getIntent
        // keeps the old one.
        if (intent.getStringExtra(EXTRA_EXPECTED_CALL_ID) == displayedCallId && isDisplayCallActive()) {
            setIntent(intent)
        }
    }

    override fun onDestroy() {
        // Cancels the coroutine waiting for Accept so it cannot open the microphone after
        // destruction.
        activityScope.cancel()
        CallWindow.detach(this)
        super.onDestroy()
    }
}
