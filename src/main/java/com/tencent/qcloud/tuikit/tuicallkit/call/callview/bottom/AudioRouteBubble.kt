/*
 * Shows one tappable row per audio output device, rebuilt each time reload receives the device
 * list and current route. Each row has an icon, a label and a checkmark. The current route's icon
 * and label are tinted with the brand color, and its checkmark is visible. A tap passes the row's
 * DeviceInfo to onSelect; nothing here changes the route itself. Labels come from the device name.
 * Icons come from the device id, and unknown ids are checked against the system's audio outputs
 * for Bluetooth.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call.callview.bottom

import android.content.Context
import android.graphics.Typeface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitBubble
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.device.DeviceInfo

/**
 * Bubble listing the audio routes, with a checkmark on the current route.
 * Content is rebuilt from [reload].
 */
class AudioRouteBubble @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CallKitBubble(context, attrs, defStyleAttr) {

    /**
     * Read when a row is clicked, so rows built earlier use the latest value; null makes taps do
     * nothing.
     */
    var onSelect: ((DeviceInfo) -> Unit)? = null

    /**
     * The current route is matched by deviceId. A null current, or an id not in the list, leaves
     * every row unchecked, and an empty list leaves the bubble empty.
     */
    fun reload(devices: List<DeviceInfo>, current: DeviceInfo?) {
        // Clearing first keeps repeated reloads from stacking duplicate rows.
        stackView.removeAllViews()
        devices.forEach { device ->
            stackView.addView(makeRow(device, device.deviceId == current?.deviceId))
        }
    }

    private fun makeRow(device: DeviceInfo, isCurrent: Boolean): View {
        // One color tints both the icon and the label: brand text for the current route, white
        // otherwise.
        val rowText =
            ContextCompat.getColor(context, if (isCurrent) R.color.tuicallkit_brand_text else android.R.color.white)
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val p = dp(12, context)
            val ph = dp(18, context)
            setPadding(ph, p, ph, p)
            minimumHeight = dp(52, context)
            setBackgroundResource(R.drawable.tuicallkit_bg_row_ripple)
            isClickable = true
            setOnClickListener { onSelect?.invoke(device) }

            addView(ImageView(context).apply {
                setImageResource(iconFor(device))
                setColorFilter(rowText)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(20, context), dp(20, context)))

            // Zero width with weight 1 lets the label fill the space between icon and checkmark,
            // pushing the checkmark to the row's end.
            addView(TextView(context).apply {
                text = labelFor(device)
                textSize = 15f
                setTextColor(rowText)
            }, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply {
                marginStart = dp(12, context)
                marginEnd = dp(12, context)
            })

            addView(TextView(context).apply {
                text = "✓"
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(ContextCompat.getColor(context, R.color.tuicallkit_brand_text))
                // The checkmark is added to every row but is GONE on non-current rows, so it takes
                // no space there.
                visibility = if (isCurrent) View.VISIBLE else View.GONE
            })
        }
    }

    /**
     * Only these two names get localized labels; any other name is shown exactly as reported.
     */
    private fun labelFor(device: DeviceInfo): String = when (device.deviceName) {
        "speakerphone" -> context.getString(R.string.tuicallkit_route_speaker)
        "earpiece" -> context.getString(R.string.tuicallkit_route_earpiece)
        else -> device.deviceName
    }

    /**
     * Ids other than these two fall back to the earpiece icon unless isBluetoothDevice matches.
     */
    private fun iconFor(device: DeviceInfo): Int = when (device.deviceId) {
        "speaker_1" -> R.drawable.tuicallkit_icon_speaker
        "speaker_0" -> R.drawable.tuicallkit_icon_earpiece
        else -> {
            if (isBluetoothDevice(device))
                R.drawable.tuicallkit_icon_bluetooth
            else R.drawable.tuicallkit_icon_earpiece
        }
    }

    private fun isBluetoothDevice(device: DeviceInfo): Boolean {
        // Without an AudioManager the device is treated as not Bluetooth.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        val outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Only these four types can match by product name. A device named "My Bluetooth Buds" with
        // no matching output still passes through the name fallback.
        val bluetoothTypes = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER
        )

        // Match a Bluetooth output by product name, else fall back to the device name
        return outputs.any { info ->
            info.type in bluetoothTypes &&
                    info.productName?.toString() == device.deviceName
        } || device.deviceName.contains("bluetooth", ignoreCase = true)

    }
}
