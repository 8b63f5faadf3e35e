package com.tencent.qcloud.tuikit.tuicallkit.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.impl.extension.DownloadResult
import io.trtc.tuikit.atomicxcore.impl.extension.ImageCache
import io.trtc.tuikit.atomicxcore.impl.extension.ImageDownloader

/**
 * User profiles for the call screens: nickname and avatar URL from the IM profile, avatar images
 * through the engine's image downloader and disk cache. Every callback runs on the main thread.
 */
object CallKitContactLoader {
    private val logger = CallKitLogger.getLogger("CallKitContactLoader")
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Calls [callback] once per user found, with the avatar bitmap when one could be loaded. */
    fun load(
        ids: List<String>,
        callback: (userId: String, nickname: String?, avatarUrl: String?, avatar: Bitmap?) -> Unit,
    ) {
        fetchProfiles(ids) { profiles ->
            profiles.forEach { info ->
                val url = info.faceUrl.orEmpty()
                if (url.isEmpty()) {
                    callback(info.userID, info.nickName, info.faceUrl, null)
                } else {
                    loadAvatarBitmap(url) { bitmap -> callback(info.userID, info.nickName, url, bitmap) }
                }
            }
        }
    }

    /** Maps each user that has an avatar to a local file holding it. */
    fun loadAvatarPaths(ids: List<String>, callback: (Map<String, String>) -> Unit) {
        fetchProfiles(ids) { profiles ->
            val withAvatar = profiles.filter { !it.faceUrl.isNullOrEmpty() }
            val result = linkedMapOf<String, String>()
            if (withAvatar.isEmpty()) {
                callback(result)
                return@fetchProfiles
            }
            var pending = withAvatar.size
            withAvatar.forEach { info ->
                localPath(info.faceUrl) { path ->
                    if (path != null) result[info.userID] = path
                    pending -= 1
                    if (pending == 0) callback(result)
                }
            }
        }
    }

    fun loadAvatarBitmap(url: String, callback: (Bitmap?) -> Unit) {
        localPath(url) { path -> callback(path?.let { BitmapFactory.decodeFile(it) }) }
    }

    private fun localPath(url: String, callback: (String?) -> Unit) {
        if (url.startsWith("/")) {
            mainHandler.post { callback(url) }
            return
        }
        val cache = ImageCache.shared(CallKitContext.requireContext())
        ImageDownloader.shared.download(url) { result ->
            if (result is DownloadResult.Success) {
                cache.store(result.data, url) { callback(cache.diskCachePath(url)) }
            } else {
                callback(null)
            }
        }
    }

    private fun fetchProfiles(ids: List<String>, callback: (List<V2TIMUserFullInfo>) -> Unit) {
        val userIds = ids.filter { it.isNotEmpty() }.distinct()
        if (userIds.isEmpty()) return
        V2TIMManager.getInstance().getUsersInfo(userIds, object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
            override fun onSuccess(profiles: List<V2TIMUserFullInfo>?) {
                mainHandler.post { callback(profiles.orEmpty()) }
            }

            override fun onError(code: Int, desc: String?) {
                logger.warn("getUsersInfo failed: code=$code")
            }
        })
    }
}
