/*
 * Shows one zoomable image page: a full-size PhotoView, fit-centered with three zoom levels and
 * edge handoff to the parent, fills the frame. bind sets the theme's mask color as background,
 * sends photo taps to the caller, loads the image with Glide and queues a zoom reset, so the same
 * view can be bound again for another item.
 */
package io.trtc.tuikit.chat.uikit.components.imageviewer.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.chat.uikit.components.imageviewer.ImageElement
import io.trtc.tuikit.chat.uikit.components.imageviewer.ui.photoview.PhotoView

@SuppressLint("ViewConstructor")
class ZoomableImagePageView(context: Context) : FrameLayout(context) {

    companion object {
        private const val MIN_SCALE = 1f
        private const val MID_SCALE = 1.75f
        private const val MAX_SCALE = 3f
    }

    private val photoView: PhotoView = PhotoView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setAllowParentInterceptOnEdge(true)
        setScaleLevels(MIN_SCALE, MID_SCALE, MAX_SCALE)
    }

    init {
        layoutDirection = LAYOUT_DIRECTION_LOCALE
        addView(photoView)
    }

    fun bind(
        item: ImageElement,
        onTap: () -> Unit
    ) {
        // The theme is read once per bind, so a later theme change shows only after bind runs
        // again.
        val theme = ThemeStore.shared(context).themeState.value.currentTheme
        setBackgroundColor(theme.tokens.color.bgColorMask)

        photoView.setOnPhotoTapListener { _, _, _ -> onTap() }
        // Glide loads into the PhotoView this page owns, replacing whatever image a previous bind
        // showed.
        Glide.with(context).load(item.data).into(photoView)
        // Reset zoom once the view has been laid out
        photoView.post { photoView.setScale(MIN_SCALE, false) }
    }
}
