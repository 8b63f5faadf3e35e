/*
 * Keeps a call alive in the background by running a foreground service with an ongoing
 * notification. Callers use the companion's start, which checks permissions and puts a
 * foreground-service type mask into the intent. onStartCommand reads that mask, makes sure the
 * notification channel exists, and promotes the service to the foreground. stop ends the service
 * with a plain stopService call.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R

class CallKeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the microphone-only mask.
        val serviceType = intent?.getIntExtra(EXTRA_TYPE_MASK, TYPE_MASK_MICROPHONE)
            ?: TYPE_MASK_MICROPHONE
        createChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.tuicallkit_keepalive_notification))
            .setSmallIcon(R.drawable.tuicallkit_icon_mic)
            .setOngoing(true)
            .build()

        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
        } catch (exception: RuntimeException) {
            // If the platform rejects the foreground promotion, the service stops itself for this
            // start id instead of running on as a plain background service.
            Log.w(TAG, "Could not keep call active: ${exception.javaClass.simpleName}")
            stopSelf(startId)
        }

        // If the process is killed, the system does not recreate the service, so a later call must
        // call start again.
        return START_NOT_STICKY
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.tuicallkit_keepalive_notification),
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    companion object {
        private const val TAG = "CallKeepAliveService"
        private const val CHANNEL_ID = "tuicallkit_call_keepalive"
        private const val NOTIFICATION_ID = 4101
        private const val EXTRA_TYPE_MASK = "tuicallkit.extra.keepaliveType"
        private const val TYPE_MASK_MICROPHONE = 0x00000080

        fun start(context: Context, isVideo: Boolean) {
            val hasMicrophonePermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            // Without microphone permission the service is never started, because every mask it
            // can receive includes the microphone type.
            if (!hasMicrophonePermission) {
                return
            }
            // The camera type is added only for a video call whose camera permission is granted;
            // for example, a video call without camera permission gets the microphone-only mask.
            val hasCameraPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            // 0xC0 = 麦克风 | 相机前台服务类型，0x80 = 仅麦克风
            val serviceType = if (isVideo && hasCameraPermission) 0x000000C0 else TYPE_MASK_MICROPHONE
            val intent = Intent(context, CallKeepAliveService::class.java)
                .putExtra(EXTRA_TYPE_MASK, serviceType)
            // Starting a foreground service can throw while the app is not allowed to start one;
            // the failure is logged and the call goes on without the service.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (exception: RuntimeException) {
                Log.w(TAG, "Could not start call service: ${exception.javaClass.simpleName}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallKeepAliveService::class.java))
        }
    }
}
