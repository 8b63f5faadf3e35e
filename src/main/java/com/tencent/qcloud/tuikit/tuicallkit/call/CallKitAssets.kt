/*
 * Copies bundled asset files into a callkit folder under the app's cache directory so that callers
 * get plain file paths for them. materialize copies one asset and returns its absolute path, or
 * null on failure. waitingAnimationPath turns that failure into an empty string, and
 * volumeIconPaths turns it into a missing map entry.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import io.trtc.tuikit.atomicxcore.api.view.VolumeLevel
import java.io.File
import java.io.FileOutputStream

/**
 * 将 assets 根目录中的图标与动画资源复制到应用私有缓存区，并以文件路径形式暴露。
 */
internal object CallKitAssets {

    private val logger = CallKitLogger.getLogger("CallKitAssets")
    private const val DIR_NAME = "callkit"
    private const val WAITING_DOTS_ASSET = "callkit_waiting_dots.gif"

    /** VolumeLevel -> assets 根目录下的图标文件名 */
    private val VOLUME_ICON_ASSETS = mapOf(
        VolumeLevel.Mute to "callkit_badge_micoff.png",
        VolumeLevel.Low to "callkit_badge_volume_low.png",
        VolumeLevel.Medium to "callkit_badge_volume_medium.png",
        VolumeLevel.High to "callkit_badge_volume_high.png",
        VolumeLevel.Peak to "callkit_badge_volume_peak.png",
    )

    /** 等待动画文件的绝对路径；失败返回空串 */
    fun waitingAnimationPath(): String {
        return materialize(WAITING_DOTS_ASSET) ?: ""
    }

    /** VolumeLevel -> 私有目录下文件绝对路径；复制失败的档位不包含在结果中 */
    fun volumeIconPaths(): Map<VolumeLevel, String> {
        val result = mutableMapOf<VolumeLevel, String>()
        // Every level is materialized on each call, and a level whose copy fails is absent, so
        // callers must handle a partial map.
        for ((level, asset) in VOLUME_ICON_ASSETS) {
            materialize(asset)?.takeIf { it.isNotEmpty() }?.let { result[level] = it }
        }
        return result
    }

    /**
     * 将 asset 复制到应用私有缓存区并返回绝对路径；同名且大小一致时复用不重复写。
     * 失败返回 null。
     */
    private fun materialize(assetName: String): String? {
        return try {
            val context = CallKitContext.requireContext()
            val dir = File(context.cacheDir, DIR_NAME)
            val out = File(dir, assetName)
            context.assets.open(assetName).use { input ->
                val size = input.available().toLong()
                // This return leaves materialize itself, not only the use block: a cached file
                // whose length equals the stream's available byte count is reused without being
                // rewritten.
                if (out.exists() && out.length() == size) {
                    return out.absolutePath
                }
                out.parentFile?.mkdirs()
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
            out.absolutePath
        } catch (e: Exception) {
            logger.warn("materialize $assetName failed: ${e.javaClass.simpleName}")
            null
        }
    }

}
