/*
 * Holds process-wide UI state for the call screen: a weak link to the attached CallActivity, a
 * floating "return to call" chip drawn over other activities while a call is minimized, and a
 * sliding incoming-call banner. Minimizing records the call id and registers a top-activity
 * observer once. Each top-activity change then decides whether the chip belongs on the new host's
 * decor view, and the chip is torn down when its host pauses or is destroyed, or when the active
 * call in CallStore no longer matches. The banner works the same way: showBanner registers its own
 * observer once and slides the banner onto the current top activity, and later changes reattach or
 * remove it. CallActivity must call attach and detach so that isShowing and dismiss can reach it.
 */
package com.tencent.qcloud.tuikit.tuicallkit.call

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.tencent.qcloud.tuikit.tuicallkit.R
import com.tencent.qcloud.tuikit.tuicallkit.call.callview.CallActivity
import com.tencent.qcloud.tuikit.tuicallkit.call.incoming.IncomingBannerView
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitContext
import com.tencent.qcloud.tuikit.tuicallkit.common.CallKitLogger
import com.tencent.qcloud.tuikit.tuicallkit.common.dp
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import java.lang.ref.WeakReference

object CallWindow {
    private const val BANNER_HEIGHT_DP = 72
    private const val BANNER_SIDE_MARGIN_DP = 12
    private const val BANNER_TOP_MARGIN_DP = 8
    private const val BANNER_SLIDE_DISTANCE_DP = 120

    /**
     * Held weakly so this singleton does not keep a finished activity alive; isShowing turns false
     * once the activity is detached or collected.
     */
    private var callActivity: WeakReference<CallActivity>? = null
    private var returnChip: Button? = null
    /**
     * Set only by setMinimized for the active call's id; updateReturnChip clears it as soon as
     * CallStore's active call has a different id.
     */
    private var minimizedCallId: String? = null
    /**
     * Kept so removeReturnChip unregisters the observer from the same host lifecycle it was added
     * to.
     */
    private var returnChipLifecycle: Lifecycle? = null
    private var bannerView: IncomingBannerView? = null
    private var bannerHost: WeakReference<ViewGroup>? = null
    /**
     * These flags are never reset, so repeated setMinimized or showBanner calls never add a second
     * top-activity observer.
     */
    private var returnChipObserverRegistered = false
    private var bannerObserverRegistered = false
    /**
     * Pausing or destroying the chip's host drops the chip but keeps minimizedCallId, so the next
     * top activity reported to updateReturnChip gets a fresh chip.
     */
    private val returnChipLifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_DESTROY -> removeReturnChip()
            else -> Unit
        }
    }

    fun isShowing(): Boolean = callActivity?.get() != null

    /**
     * While dismissBanner's slide-out runs, bannerView is already null, so this returns false even
     * though the view is still on screen.
     */
    fun isBannerShowing(): Boolean = bannerView?.parent != null

    /**
     * Empty ids and ids other than the active call are ignored, so a late request cannot mark an
     * ended call as minimized.
     */
    fun setMinimized(callId: String) {
        if (callId.isEmpty()) return
        val active = CallStore.shared.observerState.activeCall.value
        if (active.callId != callId) return

        minimizedCallId = callId
        if (!returnChipObserverRegistered) {
            returnChipObserverRegistered = true
            CallKitContext.addTopActivityObserver { host -> updateReturnChip(host) }
        }
        // Shows the chip on the current top activity right away instead of waiting for the next
        // top-activity change.
        updateReturnChip(CallKitContext.topActivity())
    }

    fun isMinimized(callId: String): Boolean = callId.isNotEmpty() && minimizedCallId == callId

    /**
     * Clears the minimized state and the chip only when the resumed screen belongs to the call
     * that was minimized.
     */
    fun onFullScreenResumed(callId: String) {
        if (!isMinimized(callId)) return
        clearMinimizedCall()
    }

    /**
     * restoreRingingCall set to true lets this launch even while a CallActivity is already
     * attached; a minimized call, a background app or a non-active call id blocks it.
     */
    fun showFullScreen(callId: String, restoreRingingCall: Boolean) {
        val activeCall = CallStore.shared.observerState.activeCall.value
        if (activeCall.callId != callId || isMinimized(callId) || !CallKitContext.isForeground) return
        if (!restoreRingingCall && isShowing()) return

        val topActivity = CallKitContext.topActivity() ?: return
        // Avoids stacking CallActivity on itself and starting from an activity that is going away.
        if (topActivity is CallActivity || topActivity.isFinishing || topActivity.isDestroyed) return

        val intent = Intent(topActivity, CallActivity::class.java)
            .putExtra(CallActivity.EXTRA_EXPECTED_CALL_ID, callId)
        topActivity.startActivity(intent)
    }

    fun dismiss() {
        // The chip is cleared whether or not a call screen is attached; finishCallScreen runs only
        // if one is.
        clearMinimizedCall()
        callActivity?.get()?.finishCallScreen()
    }

    fun attach(activity: CallActivity) {
        callActivity = WeakReference(activity)
    }

    fun detach(activity: CallActivity) {
        // Identity check, so a late detach from an old instance cannot clear a newer instance that
        // attached in the meantime.
        if (callActivity?.get() === activity) {
            callActivity = null
        }
    }

    /**
     * The host must be a LifecycleOwner for automatic removal, must not be the call screen itself,
     * must be alive, and the app must be in the foreground; otherwise only the chip goes, and the
     * minimized id stays for a later host.
     */
    private fun updateReturnChip(host: Activity?) {
        val callId = minimizedCallId
        val activeCall = CallStore.shared.observerState.activeCall.value
        if (callId == null || activeCall.callId != callId) {
            clearMinimizedCall()
            return
        }
        val hostForChip = host
            ?.takeIf { it is LifecycleOwner }
            ?.takeIf { it !is CallActivity }
            ?.takeIf { !it.isFinishing && !it.isDestroyed && CallKitContext.isForeground }
        if (hostForChip == null) {
            removeReturnChip()
            return
        }

        val decorView = hostForChip.window.decorView as? FrameLayout ?: return
        // A chip already on this decor view is left as is, which avoids re-adding it and
        // registering a second lifecycle observer.
        if (returnChip?.parent === decorView) return
        removeReturnChip()

        val topMargin = dp(BANNER_TOP_MARGIN_DP, hostForChip)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        ).also {
            // The margin is the fixed top offset plus the current status bar; for example, a 24 px
            // offset and a 72 px status bar put the chip 96 px from the top.
            it.topMargin = topMargin + statusBarHeight(decorView)
        }

        val chip = Button(hostForChip).apply {
            setText(R.string.tuicallkit_return_to_call)
            setTextColor(Color.WHITE)
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            minHeight = dp(44, hostForChip)
            // Both TextView.minHeight and View.minimumHeight are set so the height floor holds
            // whichever one applies.
            minimumHeight = minHeight
            setPadding(dp(16, hostForChip), 0, dp(16, hostForChip), 0)
            val rippleColor = ColorStateList.valueOf(0x33FFFFFF)
            val background = GradientDrawable().apply {
                cornerRadius = dp(22, hostForChip).toFloat()
                setColor(ContextCompat.getColor(hostForChip, R.color.tuicallkit_brand))
            }
            // With a null mask, the ripple is clipped to the rounded brand-coloured shape.
            this.background = RippleDrawable(rippleColor, background, null)
            // callId is captured here, and restoreMinimizedCall checks again that it is still the
            // minimized, active call.
            setOnClickListener { restoreMinimizedCall(hostForChip, callId) }
        }
        returnChip = chip
        // The observer is added before the view so that a pause on this host always removes the
        // chip.
        returnChipLifecycle = (hostForChip as LifecycleOwner).lifecycle.also {
            it.addObserver(returnChipLifecycleObserver)
        }
        decorView.addView(chip, params)
        // Recomputes the top margin when the status bar insets change, and assigns layoutParams
        // only when the value differs, to avoid needless relayouts; the insets are passed on
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(chip) { view, insets ->
            val lp = view.layoutParams as FrameLayout.LayoutParams
            val nextTopMargin = topMargin + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            if (lp.topMargin != nextTopMargin) {
                lp.topMargin = nextTopMargin
                view.layoutParams = lp
            }
            insets
        }
        // Forces an insets pass now, so the margin is corrected if the root insets were not yet
        // available and statusBarHeight returned 0.
        ViewCompat.requestApplyInsets(chip)
    }

    /**
     * The tap is silently ignored unless the call is still minimized and active, and the chip's
     * host is the live, foreground top activity.
     */
    private fun restoreMinimizedCall(host: Activity, callId: String) {
        val currentActive = CallStore.shared.observerState.activeCall.value
        if (!isMinimized(callId) || currentActive.callId != callId ||
            !CallKitContext.isForeground || CallKitContext.topActivity() !== host ||
            host.isFinishing || host.isDestroyed
        ) {
            return
        }

        try {
            host.startActivity(
                Intent(host, CallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(CallActivity.EXTRA_EXPECTED_CALL_ID, callId)
            )
        } catch (error: RuntimeException) {
            CallKitLogger.getLogger("CallWindow")
                .warn("Could not restore minimized call: ${error.javaClass.simpleName}")
        }
    }

    private fun clearMinimizedCall() {
        // The id is cleared first, so any later updateReturnChip sees no minimized call.
        minimizedCallId = null
        removeReturnChip()
    }

    private fun removeReturnChip() {
        val chip = returnChip
        // Fields are nulled before the view is touched; a second call finds nothing left and does
        // nothing.
        returnChip = null
        returnChipLifecycle?.removeObserver(returnChipLifecycleObserver)
        returnChipLifecycle = null
        if (chip != null) {
            // Drops the insets listener so the detached chip no longer holds it.
            ViewCompat.setOnApplyWindowInsetsListener(chip, null)
            (chip.parent as? ViewGroup)?.removeView(chip)
        }
    }

    // ---------- Incoming-call banner ----------

    fun showBanner(banner: IncomingBannerView) {
        // Any current banner is replaced without animation, so only one banner exists at a time;
        // with no top activity, the banner is stored and the observer attaches it later, without
        // the slide-in.
        registerBannerObserver()
        removeBannerImmediately()
        bannerView = banner

        val host = CallKitContext.topActivity() ?: return
        attachBannerTo(host, banner)

        // Starts the banner 120 dp above its resting place and slides it down over 300 ms.
        banner.translationY = -dp(BANNER_SLIDE_DISTANCE_DP, host).toFloat()
        banner.animate()
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun dismissBanner() {
        val banner = bannerView ?: return
        // Fields are cleared before the animation, so a showBanner during the slide-out neither
        // removes nor tracks this old view; the end action detaches it from whatever parent it has
        // by then.
        bannerView = null
        bannerHost = null
        // Cancels a running slide-in so the slide-out starts from the banner's current position.
        banner.animate().cancel()
        banner.animate()
            .translationY(-dp(BANNER_SLIDE_DISTANCE_DP, banner.context).toFloat())
            .setDuration(250)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction {
                (banner.parent as? ViewGroup)?.removeView(banner)
            }
            .start()
    }

    private fun removeBannerImmediately() {
        val banner = bannerView ?: return
        bannerView = null
        bannerHost = null
        banner.animate().cancel()
        (banner.parent as? ViewGroup)?.removeView(banner)
    }

    private fun registerBannerObserver() {
        if (bannerObserverRegistered) return
        bannerObserverRegistered = true
        CallKitContext.addTopActivityObserver { host ->
            val banner = bannerView ?: return@addTopActivityObserver
            when {
                host != null && banner.parent == null -> attachBannerTo(host, banner)
                host == null -> removeBannerImmediately()
            }
        }
    }

    private fun attachBannerTo(host: Activity, banner: IncomingBannerView) {
        (banner.parent as? ViewGroup)?.removeView(banner)

        // Without a ViewGroup decor, the banner stays detached but remembered, so the observer can
        // try again on the next top-activity change.
        val decor = host.window?.decorView as? ViewGroup ?: return
        val sideMargin = dp(BANNER_SIDE_MARGIN_DP, host)
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(BANNER_HEIGHT_DP, host)
        ).apply {
            marginStart = sideMargin
            marginEnd = sideMargin
            // Uses the same top offset as the chip; the banner is full width minus the side margin
            // on each side, with a fixed height.
            topMargin = dp(BANNER_TOP_MARGIN_DP, host) + statusBarHeight(decor)
        }
        decor.addView(banner, lp)
        bannerHost = WeakReference(decor)
    }

    private fun statusBarHeight(host: View): Int {
        // Returns 0 when the view is not attached and has no root insets yet.
        return ViewCompat.getRootWindowInsets(host)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
    }
}
