package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import io.trtc.tuikit.atomicx.widget.basicwidget.toast.AtomicToast
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewer
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerGallerySaver
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerSessionState
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoContentMode
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoPageRefreshPolicy
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoPageReleasePolicy
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoPlaybackPolicy
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoTapAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File

/**
 * Full-screen pages of images and videos: swipe between them, pinch or double tap to zoom, tap to
 * close, long press to save into the gallery. A video without a local file is fetched on tap.
 */
class ImageViewerActivity : Activity() {
    lateinit var rootView: FrameLayout
    lateinit var pager: ViewPager2
    val adapter = PageAdapter()
    val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var session: ImageViewer.Session? = null
    private var sessionId = 0L
    private var mediaList: List<ImageElement> = emptyList()
    private val savingKeys = mutableSetOf<String>()
    private val downloadingKeys = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getLongExtra(ImageViewer.EXTRA_SESSION_ID, 0L)
        val current = ImageViewer.session(sessionId)
        if (current == null) {
            finish()
            return
        }
        session = current
        rootView = FrameLayout(this)
        pager = ViewPager2(this)
        pager.adapter = adapter
        rootView.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(rootView)
        mediaList = current.mediaListFlow.value
        adapter.notifyDataSetChanged()
        pager.setCurrentItem(current.initialIndex, false)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val type = mediaList.getOrNull(position)?.type ?: return
                if (ImageViewerVideoPageRefreshPolicy.shouldRefreshOnPageSelected(type)) adapter.notifyItemChanged(position)
            }
        })
        scope.launch { observeMediaList(current) }
        scope.launch { observeThemeChanges() }
    }

    override fun onDestroy() {
        scope.cancel()
        if (isFinishing) ImageViewer.close(sessionId)
        super.onDestroy()
    }

    /** Shows a new media list, staying on the page of the same media when it is still there. */
    fun applyMediaList(list: List<ImageElement>) {
        if (list == mediaList) return
        val previousIndex = pager.currentItem
        val previous = mediaList.getOrNull(previousIndex)
        mediaList = list
        adapter.notifyDataSetChanged()
        pager.setCurrentItem(ImageViewerSessionState.findBestIndex(list, previous, previousIndex), false)
    }

    fun finishSaveMedia(key: String, saved: Boolean) {
        savingKeys.remove(key)
        AtomicToast.show(
            this,
            getString(if (saved) R.string.image_viewer_saved else R.string.image_viewer_save_failed),
            if (saved) AtomicToast.Style.SUCCESS else AtomicToast.Style.WARNING,
        )
    }

    private fun save(media: ImageElement) {
        val path = (media.data as? String)?.takeIf { File(it).isFile } ?: return finishSaveMedia("", false)
        val key = media.key ?: path
        if (!savingKeys.add(key)) return
        Thread { saveSourceToGallery(media, ImageViewerGallerySaver.MediaSource(path), key) }.start()
    }

    private fun requestVideo(position: Int, media: ImageElement) {
        val key = media.key ?: return
        if (!downloadingKeys.add(key)) return
        session?.downloadVideo(media) { ok ->
            downloadingKeys.remove(key)
            if (!ok) {
                AtomicToast.show(this, getString(R.string.image_viewer_download_failed), AtomicToast.Style.WARNING)
                adapter.notifyItemChanged(position)
            }
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = mediaList.size

        override fun getItemViewType(position: Int): Int = mediaList[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = if (viewType == ImageViewerVideoPageRefreshPolicy.MEDIA_TYPE_VIDEO) {
                VideoPageView(this@ImageViewerActivity)
            } else {
                ZoomableImagePageView(this@ImageViewerActivity)
            }
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val media = mediaList[position]
            val view = holder.itemView
            view.setOnLongClickListener {
                save(media)
                true
            }
            when (view) {
                is ZoomableImagePageView -> view.bind(media) { IgnoredImageTapCallback(media); finish() }
                is VideoPageView -> view.bind(media, media.key in downloadingKeys, { requestVideo(position, media) }) {
                    if (ImageViewerVideoPlaybackPolicy.closeAction() == io.trtc.tuikit.chat.uikit.components.imageviewer.ImageViewerVideoCloseAction.ExitViewer) finish()
                }
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val view = holder.itemView as? VideoPageView ?: return
            if (ImageViewerVideoPageReleasePolicy.shouldRelease(holder.bindingAdapterPosition, pager.currentItem)) view.release()
        }
    }
}

/** A video page: the snapshot until the file is there, then the player; tap plays or pauses. */
class VideoPageView(context: android.content.Context) : FrameLayout(context) {
    private val videoView = VideoView(context)
    private val snapshotView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val centerButton = TextView(context).apply {
        text = "\u25B6"
        textSize = 48f
        setTextColor(0xFFFFFFFF.toInt())
    }
    private val closeButton = TextView(context).apply {
        text = "\u2715"
        textSize = 24f
        setTextColor(0xFFFFFFFF.toInt())
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(snapshotView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(centerButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun bind(media: ImageElement, isDownloading: Boolean, onRequestDownload: () -> Unit, onClose: () -> Unit) {
        setBackgroundColor(0xFF000000.toInt())
        val path = (media.data as? String)?.takeIf { File(it).isFile }
        val mode = ImageViewerVideoPlaybackPolicy.contentMode(path != null)
        snapshotView.visibility = if (mode == ImageViewerVideoContentMode.SnapshotPreview) View.VISIBLE else View.GONE
        if (mode == ImageViewerVideoContentMode.SnapshotPreview) {
            Glide.with(context).load(media.snapshot).into(snapshotView)
        } else {
            videoView.setVideoPath(path)
        }
        closeButton.setOnClickListener { onClose() }
        centerButton.setOnClickListener {
            when (ImageViewerVideoPlaybackPolicy.centerTapAction(isDownloading, path != null)) {
                ImageViewerVideoTapAction.RequestDownload -> onRequestDownload()
                ImageViewerVideoTapAction.None -> if (path != null) {
                    if (videoView.isPlaying) videoView.pause() else videoView.start()
                }
            }
        }
    }

    fun release() {
        videoView.stopPlayback()
    }
}
