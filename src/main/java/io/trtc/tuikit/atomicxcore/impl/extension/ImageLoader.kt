package io.trtc.tuikit.atomicxcore.impl.extension

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import io.trtc.tuikit.atomicxcore.impl.common.Log
import java.io.File
import java.lang.ref.WeakReference

/**
 * Lightweight image loader built on [ImageCache] + [ImageDownloader]:
 *
 * - Cache hit → set immediately, fire `onDiskCached` if the disk file exists.
 * - Cache miss → placeholder, download, store, then re-apply the cached image
 *   and fire `onDiskCached` if the disk file exists.
 */
class ImageLoader private constructor() {
    private val logger = Log.getCallLog("ImageLoader")
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Arbitrary unique key used to stash the latest requested URL on the
        // ImageView via `setTag(key, url)`. Each completion looks it up before
        // applying its result so stale completions from a different URL (e.g.
        // list-item recycling in RecyclerView) are silently dropped.
        private const val TAG_KEY_URL = 900428998

        // Kotlin's default lazy is synchronized, so every caller gets the same instance.
        @JvmStatic
        val shared: ImageLoader by lazy { ImageLoader() }
    }

    // Apply a decoded drawable to the view only if the tag still matches
    // the URL we were asked to load. Drops stale completions.
    private fun applyIfStillExpected(viewRef: WeakReference<ImageView>, expectedUrl: String, drawable: Drawable) {
        val view = viewRef.get() ?: return
        if ((view.getTag(TAG_KEY_URL) as? String) == expectedUrl) view.setImageDrawable(drawable)
    }

    /**
     * Load image for `urlString` into `into`.
     *
     * @param urlString Image URL.
     * @param into Target view. The loader keeps a weak reference.
     * @param placeholder Drawable shown for empty URLs and on cache misses (may be null).
     * @param onDiskCached Optional callback invoked with the local path of the
     *   on-disk cached file, if that file exists, after the image has been loaded.
     */
    fun load(
        urlString: String,
        into: ImageView,
        placeholder: Drawable? = null,
        onDiskCached: ((String) -> Unit)? = null
    ) {
        // Stamp the newest URL on the view's tag. Every completion below
        // re-checks this tag and silently drops the result if the view has
        // since been reused for a different URL — the standard RecyclerView
        // list-item recycling scenario.
        into.setTag(TAG_KEY_URL, urlString)

        // An empty URL still takes the tag, so older pending loads for this view are dropped. With
        // a null placeholder the current image stays.
        if (urlString.isEmpty()) {
            placeholder?.let { into.setImageDrawable(it) }
            return
        }

        // A pending download does not keep the view alive. If the view is collected, its results
        // are dropped.
        val weakView = WeakReference(into)
        val cache = ImageCache.shared(into.context)

        cache.retrieveImage(urlString) { drawable ->
            if (drawable != null) {
                // Cache hit — use the cached drawable directly.
                applyIfStillExpected(weakView, urlString, drawable)
                val path = cache.diskCachePath(urlString)
                // A hit without a disk file (for example memory only) sets the image but never
                // calls onDiskCached.
                if (File(path).exists()) {
                    onDiskCached?.invoke(path)
                }
                return@retrieveImage
            }

            // Cache miss — kick off download, show placeholder meanwhile.
            placeholder?.let { applyIfStillExpected(weakView, urlString, it) }
            // On Failure the placeholder stays and onDiskCached is never called.
            ImageDownloader.shared.download(urlString) { result ->
                when (result) {
                    is DownloadResult.Success -> {
                        // Store the downloaded bytes, then re-fetch the drawable
                        // from the cache for display.
                        cache.store(result.data, urlString) {
                            cache.retrieveImage(urlString) { storedDrawable ->
                                if (storedDrawable != null) applyIfStillExpected(weakView, urlString, storedDrawable)
                            }
                            // This runs right after the re-fetch is requested, not inside its
                            // callback, so onDiskCached can fire before the drawable is applied.
                            val path = cache.diskCachePath(urlString)
                            if (File(path).exists()) {
                                onDiskCached?.invoke(path)
                            }
                        }
                    }
                    is DownloadResult.Failure ->
                        logger.info("load failed for $urlString: ${result.error.message}")
                }
            }
        }
    }

    /** Clears the view's URL tag so any pending completions for it are dropped. */
    fun cancel(into: ImageView) {
        // The download and store still finish after this, and onDiskCached still fires, because
        // only drawable application checks the tag.
        into.setTag(TAG_KEY_URL, null)
    }
}
