/*
 * Maps Build.MANUFACTURER to a BrandId push channel by lowercase substring matching, and falls
 * back to BrandId.FCM when nothing matches.
 */
package io.trtc.tuikit.atomicxcore.impl.push.channel

import android.os.Build

object BrandDetector {
    /**
     * The first match wins, so "OnePlus" lowercases to "oneplus" and yields BrandId.OPPO;
     * BrandId.UNKNOWN is never returned.
     */
    fun getDeviceBrand(): Int {
        val manufacturer = Build.MANUFACTURER.lowercase()
        if (manufacturer.contains("huawei")) {
            return BrandId.HUAWEI
        }
        if (manufacturer.contains("honor")) {
            return BrandId.HONOR
        }
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
            return BrandId.XIAOMI
        }
        if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme")) {
            return BrandId.OPPO
        }
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            return BrandId.VIVO
        }
        if (manufacturer.contains("meizu")) {
            return BrandId.MEIZU
        }
        return BrandId.FCM
    }
}
