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

    /** Calls [callback] once per user, with the avatar bitmap when one could be loaded. */
    fun load(
        ids: List<String>,
        callback: (userId: String, nickname: String?, avatarUrl: String?, avatar: Bitmap?) -> Unit,
    ) {
        fetchProfiles(ids) { profiles ->
            profiles.forEach { info ->
                if (info.avatarUrl.isEmpty()) {
                    callback(info.userId, info.nickname, null, null)
                } else {
                    loadAvatarBitmap(info.avatarUrl) { bitmap -> callback(info.userId, info.nickname, info.avatarUrl, bitmap) }
                }
            }
        }
    }

    /** Maps each user that has an avatar to a local file holding it. */
    fun loadAvatarPaths(ids: List<String>, callback: (Map<String, String>) -> Unit) {
        fetchProfiles(ids) { profiles ->
            val withAvatar = profiles.filter { it.avatarUrl.isNotEmpty() }
            val result = linkedMapOf<String, String>()
            if (withAvatar.isEmpty()) {
                callback(result)
                return@fetchProfiles
            }
            var pending = withAvatar.size
            withAvatar.forEach { info ->
                localPath(info.avatarUrl) { path ->
                    if (path != null) result[info.userId] = path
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

    private class Profile(val userId: String, val nickname: String?, val avatarUrl: String)

    /** A failed lookup still answers, with the bare ids, so callers fall back to showing the id. */
    private fun fetchProfiles(ids: List<String>, callback: (List<Profile>) -> Unit) {
        val userIds = ids.filter { it.isNotEmpty() }.distinct()
        if (userIds.isEmpty()) return
        V2TIMManager.getInstance().getUsersInfo(userIds, object : V2TIMValueCallback<List<V2TIMUserFullInfo>> {
            override fun onSuccess(profiles: List<V2TIMUserFullInfo>?) {
                val found = profiles.orEmpty().map { Profile(it.userID, it.nickName, it.faceUrl.orEmpty()) }
                mainHandler.post { callback(found) }
            }

            override fun onError(code: Int, desc: String?) {
                logger.warn("getUsersInfo failed: code=$code")
                mainHandler.post { callback(userIds.map { Profile(it, null, "") }) }
            }
        })
    }
}
