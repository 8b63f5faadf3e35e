/*
 * Runs one album-picker session for a conversation. It opens the picker activity and turns each
 * picked item into a placeholder entry in AlbumPickerProcessingMessageStore. As processing reports
 * arrive it updates that entry with the thumbnail and progress, then hands each finished file to
 * onSendMedia. The expected order is showAlbumPicker, then onPickConfirm, then onMediaProcessing
 * reports, then onMediaProcessed or onCancel, and both of those end in finish. Per-item state sits
 * in placeholderStates, keyed by a session-scoped ID, and is guarded by concurrent collections,
 * atomics and per-state locks, so callbacks and thumbnail loads can touch it from other threads.
 */
package io.trtc.tuikit.chat.uikit.components.messageinput.albumpicker

import android.content.Context
import io.trtc.tuikit.albumpickercore.api.CompressQuality
import io.trtc.tuikit.atomicx.albumpicker.AlbumMedia
import io.trtc.tuikit.atomicx.albumpicker.AlbumMediaType
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerConfig
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerListener
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerMediaFilter
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerStyle
import io.trtc.tuikit.atomicx.albumpicker.AlbumPickerTheme
import io.trtc.tuikit.atomicx.theme.ThemeStore
import io.trtc.tuikit.chat.uikit.components.messageinput.utils.MessageInputAlbumPickerActivity
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * onSendMedia only ever receives a non-empty output path, and onSendFailed fires at most once per
 * failed media ID.
 */
class AlbumPickerMediaSendCoordinator(
    internal val conversationID: String,
    private val onSendMedia: (AlbumMedia, String) -> Unit,
    private val onSendText: (String) -> Unit,
    private val onSendFailed: () -> Unit,
) : AlbumPickerListener {
    /**
     * Makes placeholder IDs unique per coordinator, so two sessions that pick the same media ID
     * never overwrite or remove each other's entries in the shared store.
     */
    private val sessionID = UUID.randomUUID().toString()
    private val placeholderStates = ConcurrentHashMap<String, PlaceholderState>()
    /**
     * Shared by sendOnce and markSendFailed: whichever adds a media ID first wins. A sent item
     * can't later be reported as failed, a failed one can't be sent, and repeated completion
     * reports are dropped.
     */
    private val sentMediaIds: MutableSet<ULong> = Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Stops the caption from being sent twice if onMediaProcessed is delivered more than once.
     */
    private val pendingTextSent = AtomicBoolean(false)
    private val isFinished = AtomicBoolean(false)
    /**
     * Used only for the delayed placeholder cleanup; the SupervisorJob keeps one failed launch
     * from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var pendingText: String? = null

    @Volatile
    private var thumbnailLoader: AlbumPickerThumbnailLoader? = null

    fun showAlbumPicker(context: Context): Boolean {
        // isPickerVisible lives in the companion object, so at most one picker is open across all
        // coordinators. compareAndSet keeps two concurrent calls from both opening it, and
        // onDismiss clears it.
        if (conversationID.isEmpty() || !isPickerVisible.compareAndSet(false, true)) {
            return false
        }

        // Stays registered until finish removes it.
        activeCoordinators.add(this)

        val applicationContext = context.applicationContext
        // Built from the application context so the loader doesn't keep the caller's Context.
        // Until this runs, requestThumbnail and refreshThumbnailIfNeeded do nothing.
        thumbnailLoader = AlbumPickerThumbnailLoader(applicationContext)
        val config = AlbumPickerConfig(
            type = AlbumPickerMediaFilter.ALL,
            maxCount = MAX_SELECTION_COUNT,
            style = AlbumPickerStyle.LIKE_WECHAT,
            compressionQuality = CompressQuality.STANDARD,
            maxVideoDuration = MAX_VIDEO_DURATION_SECONDS,
            maxFileSize = MAX_OUTPUT_FILE_SIZE_MB,
        )
        // The theme color is read once, when the picker opens.
        val theme = AlbumPickerTheme(
            themeColor = ThemeStore.shared(context).themeState.value.currentTheme.tokens.color.buttonColorPrimaryDefault,
        )

        MessageInputAlbumPickerActivity.start(
            context = context,
            config = config,
            theme = theme,
            listener = this,
            onDismiss = { isPickerVisible.set(false) },
        )
        return true
    }

    override fun onPickConfirm(pickedAlbumMedias: List<AlbumMedia>, textMessage: String?) {
        // The caption is held until onMediaProcessed, so it is sent only after every media report
        // has been handled.
        pendingText = textMessage
        pickedAlbumMedias.forEach(::insertPlaceholder)
    }

    override fun onMediaProcessing(
        albumMedia: AlbumMedia,
        progress: Float,
        error: Boolean,
    ) {
        // On error the item is dropped from the store and onSendFailed is called, unless the item
        // was already sent.
        if (error) {
            markSendFailed(albumMedia)
            return
        }

        refreshThumbnailIfNeeded(albumMedia)

        // Any value below 1.0 only moves the progress bar; 1.0 or more counts as finished.
        if (progress < COMPLETED_PROGRESS) {
            updatePlaceholderProgress(albumMedia, progress)
            return
        }

        // A null path is treated as empty and counts as a failure.
        val mediaPath = albumMedia.mediaPath ?: ""
        if (mediaPath.isNotEmpty()) {
            // The store gets mediaPath before onSendMedia runs. Having mediaPath set is also what
            // makes cleanupPlaceholders delay this entry's removal.
            sendOnce(albumMedia) {
                markPlaceholderSending(albumMedia, mediaPath)
                onSendMedia(albumMedia, mediaPath)
            }
        } else {
            markSendFailed(albumMedia)
        }
    }

    override fun onMediaProcessed() {
        sendPendingTextIfNeeded()
        finish()
    }

    override fun onCancel() {
        finish()
    }

    private fun insertPlaceholder(media: AlbumMedia) {
        val placeholderID = makePlaceholderID(media.id)
        placeholderStates[placeholderID] = PlaceholderState(
            placeholderID = placeholderID,
            mediaType = media.mediaType,
            videoDurationSeconds = (media.duration / MILLIS_PER_SECOND_FLOAT).roundToInt(),
            thumbnailPath = null,
            isThumbnailFinal = false,
            thumbnailWidth = 0,
            thumbnailHeight = 0,
            mediaPath = null,
            progress = 0,
        )
        // The placeholder appears at zero progress and with no thumbnail before any loading
        // starts.
        applyPlaceholder(placeholderID)
        requestThumbnail(media)
    }

    private fun requestThumbnail(media: AlbumMedia) {
        val placeholderID = makePlaceholderID(media.id)
        thumbnailLoader?.loadThumbnail(media) { path, width, height, isFinal ->
            updateThumbnail(placeholderID, path, width, height, isFinal)
        }
    }

    private fun refreshThumbnailIfNeeded(media: AlbumMedia) {
        val placeholderID = makePlaceholderID(media.id)
        val state = placeholderStates[placeholderID] ?: return
        // Read under the same lock that updateThumbnail writes under.
        val alreadyFinal = synchronized(state) { state.isThumbnailFinal }
        if (alreadyFinal) {
            return
        }

        val loader = thumbnailLoader ?: return
        // A reload is asked for only when localThumbnailPath returns non-null for this media;
        // otherwise the earlier request is left to finish.
        if (loader.localThumbnailPath(media) != null) {
            loader.loadThumbnail(media) { path, width, height, isFinal ->
                updateThumbnail(placeholderID, path, width, height, isFinal)
            }
        }
    }

    private fun updateThumbnail(
        placeholderID: String,
        path: String?,
        width: Int,
        height: Int,
        isFinal: Boolean,
    ) {
        val state = placeholderStates[placeholderID] ?: return
        synchronized(state) {
            // Once a final thumbnail is stored, later callbacks are ignored, so a preview can't
            // overwrite it.
            if (state.isThumbnailFinal) return
            if (path != null) {
                state.thumbnailPath = path
            }
            // Non-positive sizes are ignored and the previous dimensions are kept.
            if (width > 0 && height > 0) {
                state.thumbnailWidth = width
                state.thumbnailHeight = height
            }
            // A final callback with a null path leaves the thumbnail non-final, so
            // refreshThumbnailIfNeeded can still retry.
            state.isThumbnailFinal = isFinal && path != null
        }
        applyPlaceholder(placeholderID)
    }

    private fun updatePlaceholderProgress(media: AlbumMedia, progress: Float) {
        val placeholderID = makePlaceholderID(media.id)
        val state = placeholderStates[placeholderID] ?: return
        // The value is clamped and scaled to a percent, so 0.237 becomes 24. With 20 stored, 24
        // gives a gap of 4, which is below PROGRESS_UPDATE_STEP and is skipped, while 25 goes
        // through. Backward moves are skipped too, which limits how often the store is written.
        val newProgress = (progress.coerceIn(0f, COMPLETED_PROGRESS) * PROGRESS_PERCENT_SCALE).roundToInt()
        synchronized(state) {
            if (newProgress - state.progress < PROGRESS_UPDATE_STEP) {
                return
            }
            state.progress = newProgress
        }
        applyPlaceholder(placeholderID)
    }

    private fun markPlaceholderSending(media: AlbumMedia, path: String) {
        val placeholderID = makePlaceholderID(media.id)
        val state = placeholderStates[placeholderID] ?: return
        synchronized(state) {
            state.mediaPath = path
        }
        applyPlaceholder(placeholderID)
    }

    private fun applyPlaceholder(placeholderID: String) {
        val state = placeholderStates[placeholderID] ?: return
        // The snapshot is taken under the lock so the store gets a consistent copy, and upsert
        // itself runs outside the lock.
        val info = synchronized(state) {
            AlbumPickerPlaceholderInfo(
                placeholderID = state.placeholderID,
                mediaType = state.mediaType,
                thumbnailPath = state.thumbnailPath,
                thumbnailWidth = state.thumbnailWidth,
                thumbnailHeight = state.thumbnailHeight,
                mediaPath = state.mediaPath,
                videoDurationSeconds = state.videoDurationSeconds,
                progress = state.progress,
            )
        }
        AlbumPickerProcessingMessageStore.upsert(conversationID, info)
    }

    private fun sendOnce(media: AlbumMedia, action: () -> Unit) {
        // Set.add returns true only for the first add of an ID.
        if (sentMediaIds.add(media.id)) {
            action()
        }
    }

    private fun markSendFailed(media: AlbumMedia) {
        if (sentMediaIds.add(media.id)) {
            removePlaceholder(media)
            onSendFailed()
        }
    }

    private fun removePlaceholder(media: AlbumMedia) {
        val placeholderID = makePlaceholderID(media.id)
        // The store entry is removed only if this coordinator still tracks it; after finish clears
        // the map, nothing is removed here.
        val removed = placeholderStates.remove(placeholderID) != null
        if (removed) {
            AlbumPickerProcessingMessageStore.remove(conversationID, placeholderID)
        }
    }

    private fun sendPendingTextIfNeeded() {
        val text = pendingText
        // Null or empty captions are never sent.
        if (!text.isNullOrEmpty() && pendingTextSent.compareAndSet(false, true)) {
            onSendText(text)
        }
    }

    private fun finish() {
        // onMediaProcessed and onCancel both end here, and only the first call does the cleanup.
        if (!isFinished.compareAndSet(false, true)) {
            return
        }
        cleanupPlaceholders()
        activeCoordinators.remove(this)
    }

    private fun cleanupPlaceholders() {
        // Taking a snapshot and then clearing the map means late callbacks find no state and
        // return early.
        val states = placeholderStates.values.toList()
        placeholderStates.clear()

        states.forEach { state ->
            val shouldRemoveNow = synchronized(state) { state.mediaPath == null }
            if (shouldRemoveNow) {
                AlbumPickerProcessingMessageStore.remove(conversationID, state.placeholderID)
            }
        }

        val delayedIDs = states
            .filter { state -> synchronized(state) { state.mediaPath != null } }
            .map { it.placeholderID }
        if (delayedIDs.isEmpty()) {
            return
        }

        // Entries that were handed to onSendMedia stay in the store for
        // PLACEHOLDER_CLEANUP_DELAY_MS (30 000 ms) and are removed afterwards on an IO thread.
        scope.launch {
            delay(PLACEHOLDER_CLEANUP_DELAY_MS)
            delayedIDs.forEach { placeholderID ->
                AlbumPickerProcessingMessageStore.remove(conversationID, placeholderID)
            }
        }
    }

    private fun makePlaceholderID(mediaID: ULong): String {
        // For example, session "abc" and media 42 give "album_picker_processing_abc_42".
        return "$PLACEHOLDER_ID_PREFIX${sessionID}_$mediaID"
    }

    /**
     * Each instance's mutable fields are read and written only inside synchronized(state) blocks.
     */
    private data class PlaceholderState(
        val placeholderID: String,
        val mediaType: AlbumMediaType,
        val videoDurationSeconds: Int,
        var thumbnailPath: String?,
        var isThumbnailFinal: Boolean,
        var thumbnailWidth: Int,
        var thumbnailHeight: Int,
        var mediaPath: String?,
        var progress: Int,
    )

    companion object {
        private const val PLACEHOLDER_ID_PREFIX = "album_picker_processing_"
        private const val MAX_SELECTION_COUNT = 9
        private const val MAX_VIDEO_DURATION_SECONDS = 600
        private const val MAX_OUTPUT_FILE_SIZE_MB = 100

        private const val COMPLETED_PROGRESS = 1.0f
        private const val MILLIS_PER_SECOND_FLOAT = 1000.0f
        private const val PROGRESS_PERCENT_SCALE = 100.0f
        private const val PROGRESS_UPDATE_STEP = 5
        private const val PLACEHOLDER_CLEANUP_DELAY_MS = 30_000L

        /**
         * Shared by every coordinator, and read by code outside this class through its internal
         * visibility.
         */
        internal val isPickerVisible = AtomicBoolean(false)

        // 防止低内存时垃圾收集器清理 Coordinator
        private val activeCoordinators: MutableSet<AlbumPickerMediaSendCoordinator> =
            Collections.newSetFromMap(ConcurrentHashMap())
    }
}
