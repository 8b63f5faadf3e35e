/*
 * Stacks seat overlays in front of a seat: a battle view plus co-guest and co-host views, each
 * filling the frame. Only the latest battle view is tracked, through a weak reference, together
 * with its user, which battleUser exposes. Adding a new battle view first removes the previous one
 * if it is still a child of this view. Co-guest and co-host views are added on top without
 * removing earlier children, and they replace the stored seat.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live.layer

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatUserInfo
import io.trtc.tuikit.atomicxcore.impl.common.Log

import java.lang.ref.WeakReference

internal class ForegroundSeatView(context: Context) : FrameLayout(context) {
    private val oid = hashCode()
    private val logger: Log = Log.getLiveLog("ForegroundSeatView")

    /**
     * The weak reference holds nothing alive by itself; if it has been cleared, addBattleView
     * skips the removal and only adds the new view.
     */
    private var battleView: WeakReference<View>? = null
    private var seatInfo: SeatInfo? = null
    private var battleUserInfo: SeatUserInfo? = null
    val battleUser: SeatUserInfo? get() = this.battleUserInfo

    init {
        logger.info("ForegroundSeatView new OID:$oid")
    }

    fun addBattleView(view: View, user: SeatUserInfo) {
        logger.info("addBattleView OID:$oid view:$view userInfo:$user")
        if (battleView?.get() != null && battleView?.get()?.parent != null && battleView?.get()?.parent == this) {
            removeView(battleView?.get())
        }
        battleUserInfo = user
        battleView = WeakReference(view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addCoGuestView(view: View, seatInfo: SeatInfo) {
        logger.info("addCoGuestView OID:$oid view:$view seatInfo:$seatInfo")
        this.seatInfo = seatInfo
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun addCoHostView(view: View, seatInfo: SeatInfo) {
        logger.info("addCoHostView OID:$oid view:$view userInfo:$seatInfo")
        this.seatInfo = seatInfo
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
