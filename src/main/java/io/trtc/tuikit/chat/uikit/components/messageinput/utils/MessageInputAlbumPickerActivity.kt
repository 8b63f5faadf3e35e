/*
 * Opens a media grid whose request arrives through a static slot. start stores the config, theme,
 * listener and dismiss callback in pending and then launches the activity; onCreate takes that
 * request and clears the slot. The grid, caption and send button are built in code and filled once
 * from MediaStore. Each selection change redraws the grid through the adapter and relabels the
 * button. Image thumbnails are decoded on the IO dispatcher into an LRU cache and painted back on
 * the main thread. onDestroy cancels those decodes, reports a cancel unless Send ran, and then
 * calls the dismiss callback of the request it held.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.utils

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import io.trtc.tuikit.atomicx.albumpicker.AlbumMedia
import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaProcessor
import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaType
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerConfig
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerListener
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerMediaFilter
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerTheme
import io.trtc.tuikit.atomicx.albumpicker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The album: a grid of the device's photos and videos. Taps select up to the configured count,
 * refusing videos that are too long and files that are too large; Send hands the pick and the
 * caption to the listener, then processes the media.
 */
class MessageInputAlbumPickerActivity : Activity() {
    /**
     * Everything one launch needs; it waits in the companion's pending slot between start and
     * onCreate, so these objects never go through the Intent.
     */
    private class Request(
        val config: AlbumPickerConfig,
        val theme: AlbumPickerTheme,
        val listener: AlbumPickerListener,
        val onDismiss: () -> Unit,
    )

    /**
     * Null until onCreate takes the pending request, and null again once onDestroy has handled it;
     * toggle, confirm and onDestroy all stop when it is null.
     */
    private var request: Request? = null
    /**
     * Media in grid order, newest first; adapter positions index this list directly.
     */
    private val items = mutableListOf<AlbumMedia>()
    /**
     * Picks in tap order, holding the same instances as items, so remove and indexOf find them; a
     * pick's badge shows its index plus one.
     */
    private val selected = mutableListOf<AlbumMedia>()
    /**
     * Set by confirm before finish, so onDestroy reports a cancel only for exits that did not go
     * through Send.
     */
    private var confirmed = false
    private lateinit var grid: GridView
    private lateinit var caption: EditText
    private lateinit var sendButton: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any launch without a fresh start call, such as a recreation, finds pending empty and
        // finishes at once; clearing the slot keeps a later launch from reusing this request.
        val current = pending ?: run { finish(); return }
        pending = null
        request = current
        buildViews(current.theme)
        // Media are queried only here, so gallery changes made while the picker is open do not
        // appear.
        items += queryMedia(current.config.type)
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
        updateSendButton()
    }

    private fun buildViews(theme: AlbumPickerTheme) {
        // One spacing unit scales the layout: the close icon is 4 units square, grid gaps are a
        // quarter unit, and the send button has 2 units of side padding.
        val pad = resources.getDimensionPixelSize(R.dimen.spacing_8)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(pad, pad, pad, pad) }
        top.addView(ImageView(this).apply {
            setImageResource(R.drawable.album_picker_ic_close)
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(pad * 4, pad * 4))
        top.addView(TextView(this).apply {
            setText(R.string.album_picker_all_media)
            setTextColor(Color.WHITE)
            setPadding(pad, 0, pad, 0)
        })
        root.addView(top)
        // Four columns; getView gives each cell a height of a quarter of the grid's width, so
        // cells come out nearly square.
        grid = GridView(this).apply {
            numColumns = 4
            horizontalSpacing = pad / 4
            verticalSpacing = pad / 4
            adapter = GridAdapter()
            setOnItemClickListener { _, _, position, _ -> toggle(items[position]) }
        }
        // Zero height with weight 1 lets the grid take all the height left between the top and
        // bottom bars.
        root.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val bottom = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(pad, pad, pad, pad) }
        caption = EditText(this).apply {
            setHint(R.string.album_picker_add_caption)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
        }
        bottom.addView(caption, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        sendButton = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(theme.themeColor)
            setPadding(pad * 2, pad, pad * 2, pad)
            setOnClickListener { confirm() }
        }
        bottom.addView(sendButton)
        root.addView(bottom)
        setContentView(root)
    }

    /**
     * With filter VIDEO only videos are queried, with IMAGE only images, and any other filter gets
     * both. The merged list is sorted by DATE_ADDED, newest first, so the two collections
     * interleave by time.
     */
    private fun queryMedia(filter: AlbumPickerMediaFilter): List<AlbumMedia> {
        val result = mutableListOf<Pair<Long, AlbumMedia>>()
        if (filter != AlbumPickerMediaFilter.VIDEO) {
            result += query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AlbumMediaType.IMAGE)
        }
        if (filter != AlbumPickerMediaFilter.IMAGE) {
            result += query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, AlbumMediaType.VIDEO)
        }
        return result.sortedByDescending { it.first }.map { it.second }
    }

    /**
     * The cursor is read by position, so this column order must match the indices below: 0 id, 1
     * size, 2 date added, and 3 duration for videos only.
     */
    private fun query(collection: Uri, type: AlbumMediaType): List<Pair<Long, AlbumMedia>> {
        val columns = if (type == AlbumMediaType.VIDEO) {
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.VideoColumns.DURATION)
        } else {
            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED)
        }
        val list = mutableListOf<Pair<Long, AlbumMedia>>()
        // Any exception from the query or the cursor is swallowed and returns the rows read so
        // far, possibly none.
        runCatching {
            contentResolver.query(collection, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    val media = AlbumMedia(
                        // Videos and images have separate id spaces; the high bit keeps them apart.
                        id = if (type == AlbumMediaType.VIDEO) id.toULong() or VIDEO_ID_BIT else id.toULong(),
                        mediaType = type,
                        uri = ContentUris.withAppendedId(collection, id),
                        duration = if (type == AlbumMediaType.VIDEO) cursor.getLong(3) else 0L,
                        size = cursor.getLong(1),
                    )
                    // DATE_ADDED rides along as the pair's first element only for the sort in
                    // queryMedia.
                    list += cursor.getLong(2) to media
                }
            }
        }
        return list
    }

    /**
     * Tapping a picked item removes it without any check. A new pick must pass the count, duration
     * and size limits in that order, and only the first limit that fails is shown.
     */
    private fun toggle(media: AlbumMedia) {
        val config = request?.config ?: return
        if (selected.remove(media)) {
            refresh()
            return
        }
        val refusal = when {
            selected.size >= config.maxCount -> getString(R.string.album_picker_max_selection_exceeded, config.maxCount)
            // maxVideoDuration is in seconds and duration in milliseconds: with 60, a 61000 ms
            // video is refused and a 60000 ms one allowed.
            media.mediaType == AlbumMediaType.VIDEO && media.duration > config.maxVideoDuration * 1000L ->
                getString(R.string.album_picker_video_duration_exceeded, config.maxVideoDuration)
            // maxFileSize is in megabytes, so 100 means 104857600 bytes; this limit applies to
            // images and videos alike.
            media.size > config.maxFileSize * 1024L * 1024L -> getString(R.string.album_picker_file_size_exceeded, "${config.maxFileSize} MB")
            else -> null
        }
        if (refusal != null) {
            Toast.makeText(this, refusal, Toast.LENGTH_SHORT).show()
            return
        }
        selected += media
        refresh()
    }

    private fun refresh() {
        (grid.adapter as BaseAdapter).notifyDataSetChanged()
        updateSendButton()
    }

    private fun updateSendButton() {
        val label = getString(R.string.album_picker_send)
        // Three picks, for example, show the label followed by (3); with no picks the button is
        // disabled.
        sendButton.text = if (selected.isEmpty()) label else "$label (${selected.size})"
        sendButton.isEnabled = selected.isNotEmpty()
    }

    /**
     * The listener receives a copied snapshot before AlbumMediaProcessor gets the same list, and a
     * blank caption is passed as null.
     */
    private fun confirm() {
        val current = request ?: return
        if (selected.isEmpty()) return
        confirmed = true
        val picks = selected.toList()
        current.listener.onPickConfirm(picks, caption.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        AlbumMediaProcessor(this, current.config, current.listener).process(picks)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops pending thumbnail jobs so none of them paint views after
        // destroy.
        thumbnailScope.cancel()
        val current = request ?: return
        // Clearing request makes the cancel and dismiss calls below run once per request.
        request = null
        if (!confirmed) current.listener.onCancel()
        current.onDismiss()
    }

    private inner class GridAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Before the grid is laid out its width is 0, so the cell wraps its content; a
            // recycled cell keeps the height it was created with.
            val size = parent.width.takeIf { it > 0 }?.div(4) ?: ViewGroup.LayoutParams.WRAP_CONTENT
            val cell = (convertView as? FrameLayout) ?: FrameLayout(this@MessageInputAlbumPickerActivity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP })
                addView(TextView(context).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
            }
            val media = items[position]
            val image = cell.getChildAt(0) as ImageView
            val badge = cell.getChildAt(1) as TextView
            // The tag marks which media this possibly recycled ImageView now shows, so a late
            // decode paints only if the cell still shows the same item.
            image.tag = media.id
            // Videos never get a thumbnail; an image shows its cached bitmap, or nothing until its
            // decode finishes.
            image.setImageBitmap(if (media.mediaType == AlbumMediaType.IMAGE) thumbnails.get(media.id) else null)
            if (media.mediaType == AlbumMediaType.IMAGE && image.drawable == null) thumbnailScope.launch {
                val bitmap = withContext(Dispatchers.IO) { thumbnail(media) } ?: return@launch
                thumbnails.put(media.id, bitmap)
                if (image.tag == media.id) image.setImageBitmap(bitmap)
            }
            // The badge shows the pick order counted from 1, or stays empty for items that are not
            // picked.
            val index = selected.indexOf(media)
            badge.text = if (index >= 0) (index + 1).toString() else ""
            return cell
        }
    }

    /** Small copies of the images, decoded off the UI thread; the least recently used go once they pass an eighth of the heap. */
    private val thumbnails = object : android.util.LruCache<ULong, android.graphics.Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        // Sizing by byteCount makes the budget a byte count: on a 256 MB heap, the cache holds 32
        // MB of bitmaps.
        override fun sizeOf(key: ULong, value: android.graphics.Bitmap) = value.byteCount
    }
    /**
     * MainScope runs on the main thread, so the cache write and the view update after the IO
     * switch happen there.
     */
    private val thumbnailScope = MainScope()

    private fun thumbnail(media: AlbumMedia): android.graphics.Bitmap? {
        val uri = media.uri ?: return null
        return runCatching {
            contentResolver.openInputStream(uri)?.use {
                // inSampleSize 4 divides the width and height by four: a 4000x3000 image decodes
                // to 1000x750, a sixteenth of the pixels.
                android.graphics.BitmapFactory.decodeStream(it, null, android.graphics.BitmapFactory.Options().apply { inSampleSize = 4 })
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Setting bit 62 gives video id 5 the key 4611686018427387909, which differs from image id
         * 5 in the cache and in view tags.
         */
        private val VIDEO_ID_BIT = 1UL shl 62
        /**
         * Only one request can wait at a time; a second start before onCreate replaces the first
         * one.
         */
        private var pending: Request? = null

        fun start(
            context: Context,
            config: AlbumPickerConfig,
            theme: AlbumPickerTheme,
            listener: AlbumPickerListener,
            onDismiss: () -> Unit,
        ) {
            pending = Request(config, theme, listener, onDismiss)
            val intent = Intent(context, MessageInputAlbumPickerActivity::class.java)
            // A non-activity context has no task to join, so starting from one needs the new-task
            // flag.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
