/*
 * An image view that shows a user's avatar and falls back to the shared default image. An explicit
 * URL is loaded through ImageLoader; otherwise the IM SDK is asked for the user's face URL. Each
 * load increments avatarRequestToken and cancels pending ImageLoader work, and SDK replies are
 * dropped unless the token and user still match, so a late reply cannot overwrite a newer user.
 * Detaching cancels loads but keeps the user, so reattaching reloads it.
 */
package io.trtc.tuikit.atomicxcore.impl.view.call

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.constraintlayout.utils.widget.ImageFilterView
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.view.CallCoreView
import io.trtc.tuikit.atomicxcore.impl.common.Log
import io.trtc.tuikit.atomicxcore.impl.extension.ImageLoader

class AtomicAvatarView : ImageFilterView {
    internal var currentUserID: String? = null
    /**
     * Incremented by every load, invalidation and detach. An SDK reply is applied only if the
     * value it captured still equals this.
     */
    internal var avatarRequestToken: Int = 0
    private var currentAvatarURL: String = ""
    internal val logger = Log.getCallLog("AtomicAvatarView")

    constructor(context: Context) : super(context) {
        setupUI()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupUI()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupUI()
    }

    constructor(context: Context, userID: String) : super(context) {
        setupUI()
        loadAvatar(userID)
    }

    private fun setupUI() {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setImageDrawable(getDefaultAvatar())
    }

    private fun getDefaultAvatar(): Drawable? = CallCoreView.defaultAvatarImage

    /**
     * Clearing the user as well as cancelling means a later attach reloads nothing.
     */
    fun invalidateAvatarRequests() {
        avatarRequestToken++
        ImageLoader.shared.cancel(this)
        currentUserID = null
        currentAvatarURL = ""
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        currentUserID?.let { loadAvatar(it, currentAvatarURL) }
    }

    override fun onDetachedFromWindow() {
        avatarRequestToken++
        ImageLoader.shared.cancel(this)
        super.onDetachedFromWindow()
    }

    fun setUser(userID: String, avatarURL: String = "") {
        // The same user and URL is a no-op. An empty userID records the URL but loads nothing.
        if (currentUserID == userID && currentAvatarURL == avatarURL) return

        currentAvatarURL = avatarURL
        loadAvatar(userID, avatarURL)
    }

    private fun loadAvatar(userID: String, avatarURL: String = "") {
        if (userID.isEmpty()) return

        val requestToken = ++avatarRequestToken
        ImageLoader.shared.cancel(this)
        currentUserID = userID
        setImageDrawable(getDefaultAvatar())

        // When a URL is given, the SDK lookup is skipped entirely.
        if (avatarURL.isNotEmpty()) {
            ImageLoader.shared.load(avatarURL, this, getDefaultAvatar())
            return
        }

        V2TIMManager.getInstance().getUsersInfo(listOf(userID), object : V2TIMValueCallback<List<V2TIMUserFullInfo>?> {
            override fun onSuccess(infoList: List<V2TIMUserFullInfo>?) {
                // Example: loading A then B leaves A's reply holding an older token, so that reply
                // is ignored.
                if (requestToken != avatarRequestToken || currentUserID != userID) return
                val userInfo = infoList?.firstOrNull()
                val avatar = userInfo?.faceUrl.orEmpty()
                if (avatar.isNotEmpty()) {
                    ImageLoader.shared.load(avatar, this@AtomicAvatarView, getDefaultAvatar())
                }
            }

            override fun onError(code: Int, desc: String?) {
                logger.info("[AtomicAvatarView] getUsersInfo failed: code=$code desc=$desc")
            }
        })
    }
}
