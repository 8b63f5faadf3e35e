/*
 * Drives one live-stream video surface: it subscribes to engine events named after its module,
 * queries the seat layout as JSON, builds one seat view per seat and asks the engine to bind
 * either the mixed stream or each seat's own video view. Layout runs from RootView, which fits the
 * canvas into the host, to CanvasView, which places seats from their canvas regions, orders their
 * drawing, clips the mixed stream to the seated areas and cuts holes into seats. Mode, canvas,
 * seat views and volumes are shared by all of these, and public entry points and event callbacks
 * reach them through the main thread. Attaching or setting a live ID subscribes and fetches, while
 * detaching or resetting unsubscribes and unbinds.
 */
package io.trtc.tuikit.atomicxcore.impl.view.live_view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import io.trtc.tuikit.atomicxcore.api.live.LiveCanvas
import io.trtc.tuikit.atomicxcore.api.live.RegionInfo
import io.trtc.tuikit.atomicxcore.api.live.SeatInfo
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveView
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveViewChangeAdapter
import io.trtc.tuikit.atomicxcore.api.view.AtomicLiveViewType
import io.trtc.tuikit.atomicxcore.engine.EngineBridge
import io.trtc.tuikit.atomicxcore.engine.SubscriptionToken
import io.trtc.tuikit.atomicxcore.impl.view.TUIVideoView
import io.trtc.tuikit.atomicxcore.impl.view.live.SeatLayout
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * The host is held weakly so this helper does not keep it alive, and its context is captured once
 * at construction.
 */
internal class AtomicLiveViewImpl(
    host: AtomicLiveView,
    private val viewType: AtomicLiveViewType,
) {
    private val hostRef = WeakReference(host)
    private val context = host.context
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every engine API and event name is prefixed with this through apiName, so a push view calls
     * "AtomicPusher.queryLayout" and a play view calls "AtomicPlayer.queryLayout".
     */
    private val moduleName = if (viewType == AtomicLiveViewType.PUSH_VIEW) "AtomicPusher" else "AtomicPlayer"
    private var adapter: AtomicLiveViewChangeAdapter? = null
    internal var liveID = ""
    /**
     * Replaced by each decoded layout, and it decides whether rebinding targets the mixed stream
     * or every seat.
     */
    private var mode = AtomicViewListMode.SEAT_SINGLE
    private var canvas = LiveCanvas()
    /**
     * Last volume seen per user ID, so adapters hear only about values that changed.
     */
    private var userVolumes = emptyMap<String, Int>()
    private val seatViews = mutableListOf<AtomicSeatView>()
    private val subscriptions = mutableListOf<SubscriptionToken>()
    /**
     * 12 dp in pixels, so a density of 2.75 gives 33 px.
     */
    private val featuredHostRightMarginPx = (12f * context.resources.displayMetrics.density).roundToInt()
    private val canvasView = CanvasView(context)
    private val mixStreamView = TUIVideoView(context)
    private val rootView = RootView(context)

    init {
        rootView.addView(canvasView, matchParentLp())
        // mixStreamView is added before any seat view, so it is child 0 of canvasView.
        canvasView.addView(mixStreamView, frameMatchParentLp())
    }

    fun attachStreamLayer() {
        // Does nothing once the host has been collected.
        val group = hostRef.get() ?: return
        group.addView(rootView, matchParentLp())
    }

    /**
     * Subscribing is skipped when already subscribed, and the layout is re-queried so a
     * re-attached view catches up.
     */
    fun onAttachedToWindow() = runOnMain {
        subscribeEvents()
        fetchLayout()
    }

    /**
     * Seat views are kept across detach, and only subscriptions and engine bindings are dropped.
     */
    fun onDetachedFromWindow() = runOnMain {
        unsubscribeEvents()
        unbindAll()
    }

    fun setLiveID(liveID: String) = runOnMain {
        // Empty or unchanged IDs are ignored, and switching away from a previous room first resets
        // so its subscriptions, bindings and seat views do not carry over.
        if (liveID.isEmpty() || liveID == this.liveID) return@runOnMain
        if (this.liveID.isNotEmpty()) reset()
        this.liveID = liveID
        subscribeEvents()
        fetchLayout()
    }

    fun setViewChangeAdapter(adapter: AtomicLiveViewChangeAdapter) = runOnMain {
        this.adapter = adapter
        // Only seat views without a widget get one from the new adapter, and existing widgets are
        // kept.
        seatViews.filter { view -> view.widget == null }.forEach { view ->
            view.widget = adapter.onCreateUnitView(view.seat.buildUnitInfo())
        }
    }

    private fun subscribeEvents() {
        // attach and setLiveID both call this, so the guard keeps each event from being subscribed
        // twice.
        if (subscriptions.isNotEmpty()) return
        subscriptions += EngineBridge.subscribe(apiName("layoutChanged")) { eventLiveID, _ ->
            mainHandler.post {
                // The payload is ignored and the whole layout is re-queried, with the liveID check
                // made when the post runs.
                if (eventLiveID == liveID) fetchLayout()
            }
        }
        subscriptions += EngineBridge.subscribe(apiName("seatInfoChanged")) { eventLiveID, json ->
            runOnMain {
                // A seat change updates one seat in place without rebuilding views or rebinding
                // video.
                if (eventLiveID != liveID) return@runOnMain
                (EngineBridge.parseJSON(json)?.get("seat") as? Map<String, Any>)
                    ?.let { seat -> updateSeat(AtomicSeatLayoutDecoder.decodeSeat(seat)) }
            }
        }
        subscriptions += EngineBridge.subscribe(apiName("userVolumeChanged")) { eventLiveID, json ->
            runOnMain {
                if (eventLiveID != liveID) return@runOnMain
                (EngineBridge.parseJSON(json)?.get("volumeMap") as? Map<String, Any>)
                    ?.let(::handleVolumeChanged)
            }
        }
    }

    private fun unsubscribeEvents() {
        subscriptions.forEach(EngineBridge::unsubscribe)
        subscriptions.clear()
    }

    internal fun fetchLayout() {
        // Any missing engine instance, query result, parse or decode leaves the previous layout
        // untouched.
        if (!hasEngineInstance) return
        val json = EngineBridge.query(apiName("queryLayout"), id = engineID) ?: return
        val data = EngineBridge.parseJSON(json) ?: return
        val layout = AtomicSeatLayoutDecoder.decodeLayout(data) ?: return
        applyLayout(layout)
    }

    /**
     * State is set first so relayout and rebinding read the new mode and canvas, and binding comes
     * after the rebuild so the new seat views exist.
     */
    private fun applyLayout(layout: AtomicSeatLayout) {
        mode = layout.mode
        canvas = layout.canvas
        rebuildSeatViews(layout.seatList)
        relayout()
        rebindVideoViews()
    }

    private fun rebindVideoViews() {
        // Clears all earlier bindings so seats dropped from the list are not left bound.
        unbindAll()
        when (mode) {
            // "-1" binds the mixed stream rather than a single seat
            AtomicViewListMode.SEI_MIXED -> bind("-1", mixStreamView)
            // Each seat's own video view is bound under its seat key.
            AtomicViewListMode.SEAT_SINGLE -> seatViews.forEach { view -> bind(view.seat.getSeatKey(), view.videoView) }
        }
    }

    private fun rebuildSeatViews(seatList: List<SeatInfo>) {
        clearSeatViews()
        seatList.forEach { seat ->
            val view = AtomicSeatView(context, seat).apply {
                widget = adapter?.onCreateUnitView(seat.buildUnitInfo())
            }
            // The wrap-content params do not size the view, because CanvasView measures every
            // child exactly.
            canvasView.addView(view, frameWrapContentLp())
            seatViews += view
        }
    }

    private fun clearSeatViews() {
        seatViews.forEach(canvasView::removeView)
        seatViews.clear()
    }

    private fun updateSeat(seat: SeatInfo) {
        // Seats are matched by seat key, and a seat not in the current list is ignored.
        val viewIndex = seatViews.indexOfFirst { it.seat.getSeatKey() == seat.getSeatKey() }
        if (viewIndex < 0) return
        seatViews[viewIndex].seat = seat
        seatViews[viewIndex].widget?.let { adapter?.onUpdateUnitView(seat.buildUnitInfo(), it) }
        // Relayout is needed because the updated region can move or resize the seat.
        relayout()
    }

    private fun handleVolumeChanged(volumeMap: Map<String, Any>) {
        // Non-numeric volumes are dropped and fractions are truncated, so 42.9 becomes 42.
        val next = volumeMap.mapNotNull { (userID, volume) ->
            (volume as? Number)?.let { userID to it.toInt() }
        }.toMap()
        val previous = userVolumes
        userVolumes = next
        // With previous {a:10} and next {a:10, b:5}, only b is notified, and users missing from
        // next get no call.
        next.forEach { (userID, volume) ->
            if (previous[userID] != volume) notifyVolumeChanged(userID, volume)
        }
    }

    private fun notifyVolumeChanged(userID: String, volume: Int) {
        // Volumes of users who hold no seat are ignored.
        val view = seatViews.find { it.seat.userInfo.userID == userID } ?: return
        view.widget?.let { adapter?.onVolumeChanged(view.seat.buildUnitInfo(), volume, it) }
    }

    private fun relayout() {
        // Layout passes are only requested, so the mixed-stream clip and seat holes are also
        // recomputed now from the current sizes.
        rootView.requestLayout()
        canvasView.requestLayout()
        rootView.invalidate()
        canvasView.layoutMixStreamView()
        canvasView.layoutSeatHoles()
    }

    /**
     * Clears room state but leaves liveID unchanged for the caller to replace.
     */
    internal fun reset() {
        unsubscribeEvents()
        unbindAll()
        clearSeatViews()
        canvas = LiveCanvas()
        userVolumes = emptyMap()
        mode = AtomicViewListMode.SEI_MIXED
    }

    private fun apiName(method: String) = "$moduleName.$method"

    private val hasEngineInstance: Boolean
        get() = viewType == AtomicLiveViewType.PUSH_VIEW || liveID.isNotEmpty()

    private val engineID: String
        get() = if (viewType == AtomicLiveViewType.PUSH_VIEW) "" else liveID

    private fun bind(seatIndex: String, view: View) {
        if (!hasEngineInstance) return
        // The view is passed as its native pointer rendered as a string.
        EngineBridge.invoke(
            apiName("bindView"),
            mapOf("seatIndex" to seatIndex, "view" to EngineBridge.nativeViewToPointer(view).toString()),
            engineID,
        )
    }

    private fun unbindAll() {
        if (!hasEngineInstance) return
        EngineBridge.invoke(apiName("unbindAllView"), emptyMap(), engineID)
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs inline on the main thread so ordering with the caller is kept, and otherwise posts.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /**
     * Negative sizes are clamped to 0 before building an exact MeasureSpec.
     */
    private fun exactly(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

    private fun layoutExact(view: View, rect: Rect) {
        view.measure(exactly(rect.width()), exactly(rect.height()))
        view.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    private fun currentLayout(): SeatLayout = SeatLayout(canvas, seatViews.map { it.seat })

    // Full-canvas seats come first, the rest follow by ascending z-order.
    private fun seatViewsFromBottomToTop(): List<AtomicSeatView> = seatViews.sortedWith(
        compareByDescending<AtomicSeatView> { isFullCanvas(it.seat.region) }.thenBy { it.seat.region.zorder },
    )

    private fun isFullCanvas(region: RegionInfo): Boolean =
        region.x == 0 && region.y == 0 && region.w == canvas.w && region.h == canvas.h

    private fun isAbove(region: RegionInfo, other: RegionInfo): Boolean =
        if (isFullCanvas(region) != isFullCanvas(other)) {
            isFullCanvas(other)
        } else {
            region.zorder > other.zorder
        }

    private fun isOnSeat(layout: SeatLayout): Boolean {
        // Being on seat means the logged-in user ID matches any seat's user ID.
        val currentUserID = LoginStore.shared.loginState.loginUserInfo.value?.userID.orEmpty()
        return layout.seatList.any { seat -> seat.userInfo.userID == currentUserID }
    }

    private fun seatFrame(
        region: RegionInfo,
        transform: Transform,
        isOnSeat: Boolean,
        canvasWidth: Int,
        canvasHeight: Int,
    ): Rect {
        if (isFullCanvas(region)) {
            // Full-canvas seats fill the canvas view and ignore the transform.
            return Rect(0, 0, canvasWidth, canvasHeight)
        }
        val width = region.w * transform.scale
        val height = region.h * transform.scale
        // Template 601 pins the seat to the right edge when the current user is on a seat.
        val x = if (canvas.templateID == FEATURED_HOST_TEMPLATE_ID && isOnSeat) {
            // With canvasWidth 1080, a scaled width of 300 and a 33 px margin, x is 747.
            canvasWidth - width - featuredHostRightMarginPx
        } else {
            // Scales the region and shifts it by the compensation, so x = 100 with scale 0.5 and
            // compensateX 10 gives 40.
            region.x * transform.scale - transform.compensateX
        }
        val y = region.y * transform.scale - transform.compensateY
        // Each edge is rounded on its own, so the width can differ from the scaled width by one
        // pixel.
        return Rect(x.roundToInt(), y.roundToInt(), (x + width).roundToInt(), (y + height).roundToInt())
    }

    inner class CanvasView(context: Context) : ViewGroup(context) {
        private var seatPath: Path? = null
        private var drawingOrder = intArrayOf()

        init {
            // Lets getChildDrawingOrder draw seats by z-order regardless of their child index.
            setChildrenDrawingOrderEnabled(true)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            val childWidth = exactly(width)
            val childHeight = exactly(height)
            for (i in 0 until childCount) {
                // Every child is measured at the full canvas size, and seats get their real sizes
                // from layoutExact during onLayout.
                getChildAt(i).measure(childWidth, childHeight)
            }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val layout = currentLayout()
            // Seats are placed first because layoutSeatHoles reads their final bounds.
            layoutSeatViews(layout, isOnSeat(layout), r - l, b - t)
            layoutMixStreamView()
            layoutSeatHoles()
        }

        private fun layoutSeatViews(layout: SeatLayout, isOnSeat: Boolean, width: Int, height: Int) {
            // With one seat or none, or an unknown canvas size, every seat fills the view in list
            // order.
            if (seatViews.size <= 1 || canvas.w <= 0 || canvas.h <= 0) {
                seatViews.forEach { view -> layoutExact(view, Rect(0, 0, width, height)) }
                updateDrawingOrder(seatViews)
                return
            }
            val transform = calculateVideoTransform(width.toFloat(), height.toFloat(), layout, isOnSeat)
            val ordered = seatViewsFromBottomToTop()
            ordered.forEach { view -> layoutExact(view, seatFrame(view.seat.region, transform, isOnSeat, width, height)) }
            updateDrawingOrder(ordered)
        }

        fun layoutMixStreamView() {
            // Skipped until the view has a size.
            if (width <= 0 || height <= 0) return
            layoutExact(mixStreamView, Rect(0, 0, width, height))
            val layout = currentLayout()
            // Only mixed mode builds a clip path, and a null path leaves the mixed stream drawn
            // unclipped.
            val rects = if (mode == AtomicViewListMode.SEI_MIXED) {
                calculateSeatedRects(width.toFloat(), height.toFloat(), layout, isOnSeat(layout))
            } else null
            mixStreamView.clipBounds = null
            seatPath = if (rects.isNullOrEmpty()) null else Path().apply {
                rects.forEach { rect -> addRect(rect, Path.Direction.CW) }
            }
            postInvalidateOnAnimation()
        }

        // Each seat gets holes where occupied seats drawn above it overlap.
        fun layoutSeatHoles() {
            // Holes are cut only in mixed mode with several seats and a known canvas, and
            // otherwise each seat's holes are cleared.
            val useMixStreamCrop =
                mode == AtomicViewListMode.SEI_MIXED && seatViews.size > 1 && canvas.w > 0 && canvas.h > 0
            // Empty seats cut no holes, and each hole is moved into the seat's own coordinates, so
            // another seat at (100,200) over a seat at (0,50) gives a hole starting at (100,150).
            seatViews.forEach { seatView ->
                val holes = if (!useMixStreamCrop) emptyList() else seatViews
                    .filter { other -> other.seat.userInfo.userID.isNotEmpty() && isAbove(other.seat.region, seatView.seat.region) }
                    .map { other -> Rect(other.left, other.top, other.right, other.bottom) }
                    .onEach { it.offset(-seatView.left, -seatView.top) }
                seatView.setHoles(holes)
            }
        }

        override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int =
            drawingOrder.getOrElse(drawingPosition) { drawingPosition }

        // The mixed stream is clipped to the seated areas.
        override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
            val clipPath = seatPath
            if (child === mixStreamView && clipPath != null) {
                // Save and restore keep the clip from affecting children drawn later.
                val saveCount = canvas.save()
                canvas.clipPath(clipPath)
                val result = super.drawChild(canvas, child, drawingTime)
                canvas.restoreToCount(saveCount)
                return result
            }
            return super.drawChild(canvas, child, drawingTime)
        }

        private fun updateDrawingOrder(orderedSeats: List<AtomicSeatView>) {
            // The mixed stream comes first, then seats from bottom to top, then all remaining
            // children. With mix=0, A=1 and B=2 ordered [B,A], this gives [0,2,1,0,1,2], which
            // filtering and distinct reduce to [0,2,1].
            val ordered = listOf(indexOfChild(mixStreamView)) +
                orderedSeats.map(::indexOfChild) +
                (0 until childCount)
            drawingOrder = ordered.filter { it >= 0 }.distinct().take(childCount).toIntArray()
        }
    }

    inner class RootView(context: Context) : ViewGroup(context) {
        private val canvasRect = Rect()

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            layoutCanvas(width, height)
            canvasView.measure(exactly(canvasRect.width()), exactly(canvasRect.height()))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            canvasView.layout(canvasRect.left, canvasRect.top, canvasRect.right, canvasRect.bottom)
        }

        private fun layoutCanvas(width: Int, height: Int) {
            // Without a known canvas or host size, the canvas fills the host.
            if (canvas.w <= 0 || canvas.h <= 0 || width <= 0 || height <= 0) {
                canvasRect.set(0, 0, width, height)
                return
            }
            // The multiplier scales the host size, and the content is top-aligned and centered
            // horizontally, so width 1080 with multiplier 0.75 gives content 810 wide at left 135.
            val multiplier = calculateCanvasMultiplied(width.toFloat(), height.toFloat(), currentLayout())
            val contentWidth = multiplier.width * width
            val contentHeight = multiplier.height * height
            val left = ((width - contentWidth) / 2f).roundToInt()
            canvasRect.set(left, 0, contentWidth.roundToInt() + left, contentHeight.roundToInt())
        }
    }
}
