/*
 * Registers FakeMediaProvider under the MediaStore authority, so the album picker lists controlled
 * images and videos with chosen sizes and lengths. The test class opens a chat toward a peer
 * through ChatPageHarness and sends attachments from the input's more panel. Each path starts an
 * activity, which the test builds from the captured intent. The test then drives it by clicks or
 * by delivering a result, and polls with idleUntil until the harness's stored messages hold the
 * expected types. The provider's items live in a companion list shared across tests, so the album
 * test clears it before filling it.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.idleUntil
import io.trtc.tuikit.atomicxcore.loginAs
import io.trtc.tuikit.atomicxcore.uniqueUser
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messageinput.albumpicker.AlbumPickerProcessingMessageStore
import io.trtc.tuikit.chat.uikit.components.messageinput.utils.MessageInputAlbumPickerActivity
import io.trtc.tuikit.chat.uikit.components.messageinput.utils.MessageInputResultActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

/** The device's media as MediaStore lists them: ids, sizes, dates, video lengths, and their bytes. */
class FakeMediaProvider : ContentProvider() {
    /**
     * size and durationMs are reported by query apart from the file's real bytes, so a small file
     * can claim 200 MB. video picks which collection lists the item.
     */
    class Item(val id: Long, val video: Boolean, val file: File, val size: Long, val durationMs: Long)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // A "video" path segment marks the video collection's URIs. Each query returns only items
        // of that kind and ignores selection and sort.
        val video = uri.pathSegments.contains("video")
        val cursor = MatrixCursor(projection)
        items.filter { it.video == video }.forEach { item ->
            cursor.addRow(projection!!.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> item.id
                    MediaStore.MediaColumns.SIZE -> item.size
                    // Higher IDs get older dates: ID 1 gives 999 and ID 21 gives 979.
                    MediaStore.MediaColumns.DATE_ADDED -> 1_000L - item.id
                    MediaStore.Video.VideoColumns.DURATION -> item.durationMs
                    else -> null
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val video = uri.pathSegments.contains("video")
        // The last path segment is parsed as the item ID. single throws when no item, or more than
        // one, matches.
        val item = items.single { it.video == video && it.id == uri.lastPathSegment!!.toLong() }
        return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = if (uri.pathSegments.contains("video")) "video/mp4" else "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * This list is static and outlives each provider instance, so items added in one test stay
         * visible to later ones unless cleared.
         */
        val items = mutableListOf<Item>()
    }
}

@RunWith(RobolectricTestRunner::class)
class ChatPageAttachmentTest {
    private val peer = uniqueUser("peer")
    private val me = uniqueUser("me")
    private lateinit var h: ChatPageHarness
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun openChat() {
        // The peer logs in first and me last, so the chat is opened as me toward the peer.
        loginAs(peer)
        loginAs(me)
        h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes a real 8x6 blue JPEG into filesDir, so code that decodes it gets valid image bytes.
     */
    private fun jpeg(name: String): File {
        val file = File(context.filesDir, name)
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /**
     * Opens the more panel, then clicks the single child tagged with id. It throws if none or
     * several carry that tag.
     */
    private fun tapMenu(id: String) {
        h.input.moreButton.performClick()
        (0 until h.input.morePanel.childCount).map { h.input.morePanel.getChildAt(it) }.single { it.tag == id }.performClick()
    }

    /**
     * Depth-first search that collects every view of the given type, the root included.
     */
    private fun <T : View> find(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it), type) } }.orEmpty()

    private fun typesSent() = h.storedMessages().map { it.messageType }

    @Test
    fun albumSendsPickedImagesVideoAndCaptionWithinTheLimits() {
        FakeMediaProvider.items.clear()
        // IDs 1 to 10 are small images, and ID 11 claims 200 MB. IDs 20 and 21 share one 4096-byte
        // clip but report 5_000 and 700_000 ms.
        for (i in 1L..10L) FakeMediaProvider.items += FakeMediaProvider.Item(i, false, jpeg("img$i.jpg"), 2_000, 0)
        FakeMediaProvider.items += FakeMediaProvider.Item(11, false, jpeg("huge.jpg"), 200L * 1024 * 1024, 0)
        val clip = File(context.filesDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        FakeMediaProvider.items += FakeMediaProvider.Item(20, true, clip, clip.length(), 5_000)
        FakeMediaProvider.items += FakeMediaProvider.Item(21, true, clip, clip.length(), 700_000)
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        // Each item's content URI gets an input stream from its file, so resolver reads return
        // real bytes.
        FakeMediaProvider.items.forEach { item ->
            val collection = if (item.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            shadowOf(context.contentResolver).registerInputStreamSupplier(android.content.ContentUris.withAppendedId(collection, item.id)) { item.file.inputStream() }
        }

        tapMenu("messageInput.album")
        val started = shadowOf(h.activity).nextStartedActivity
        assertEquals(MessageInputAlbumPickerActivity::class.java.name, started.component?.className)
        val picker = Robolectric.buildActivity(MessageInputAlbumPickerActivity::class.java, started).setup().get()
        val grid = find(picker.window.decorView, GridView::class.java).single()
        val ids = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as io.trtc.tuikit.atomicx.albumpicker.AlbumMedia }
        fun tap(predicate: (io.trtc.tuikit.atomicx.albumpicker.AlbumMedia) -> Boolean) {
            val position = ids.indexOfFirst(predicate)
            grid.performItemClick(null, position, position.toLong())
        }
        // The picker's video IDs have bit 62 set, so video 20 becomes 20 or 2^62 and never clashes
        // with image ID 20.
        val video = 20UL or (1UL shl 62)
        // The over-long video and the 200 MB image are both refused with toasts. The count checked
        // at the end shows that neither was added.
        tap { it.id == 21UL or (1UL shl 62) }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("600"))
        tap { it.id == 11UL }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("100 MB"))
        tap { it.id == video }
        // The video plus images 1 to 8 make nine picks. The tenth pick, image 9, is refused with a
        // toast containing "9".
        for (i in 1UL..8UL) tap { it.id == i }
        tap { it.id == 9UL }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("9"))

        // The shadow retriever gets a frame and a 5000 duration for the expected path of the
        // picker's video copy, so reads of that copy succeed.
        val videoCopy = File(context.cacheDir, "album_picker/$video.mp4").absolutePath
        ShadowMediaMetadataRetriever.addFrame(videoCopy, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(videoCopy, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        find(picker.window.decorView, EditText::class.java).single().setText("look")
        // The send control is matched by its text starting with the send string, not by exact
        // equality, and the EditText is excluded.
        find(picker.window.decorView, TextView::class.java).last { it !is EditText && it.text.startsWith(picker.getString(io.trtc.tuikit.atomicx.albumpicker.R.string.album_picker_send)) }.performClick()
        // The nine picks show up at once in the processing store under this conversation, before
        // any message is stored.
        assertEquals(9, AlbumPickerProcessingMessageStore.messagesByConversation.value[h.conversationID]?.size)

        // The caption is checked as its own text message, apart from the eight images and the
        // video.
        idleUntil("album sent") { typesSent().count { it == MessageType.IMAGE } == 8 && MessageType.VIDEO in typesSent() }
        idleUntil("caption") { h.storedMessages().any { (it.messagePayload as? TextMessagePayload)?.text == "look" } }
    }

    @Test
    fun cameraPhotoIsSentAsAnImage() {
        tapMenu("messageInput.takePhoto")
        // The chat starts MessageInputResultActivity, and that activity starts the camera intent
        // for a result.
        val host = Robolectric.buildActivity(MessageInputResultActivity::class.java, shadowOf(h.activity).nextStartedActivity).setup().get()
        val capture = shadowOf(host).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file provider serves the cache folder under its first path segment.
        val target = if (output.scheme == "file") File(output.path!!) else File(context.cacheDir, output.pathSegments.drop(1).joinToString("/"))
        // The JPEG must be written to the output target before RESULT_OK is delivered, because the
        // photo is read from there.
        jpeg("shot.jpg").copyTo(target, overwrite = true)
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, null)
        idleUntil("photo sent") { MessageType.IMAGE in typesSent() }
    }

    @Test
    fun pickedDocumentIsSentAsAFile() {
        tapMenu("messageInput.file")
        val host = Robolectric.buildActivity(MessageInputResultActivity::class.java, shadowOf(h.activity).nextStartedActivity).setup().get()
        val pick = shadowOf(host).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val doc = File(context.filesDir, "notes.txt").apply { writeText("minutes") }
        // The result carries a file URI for notes.txt, and only the end of the sent file name is
        // checked.
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        idleUntil("file sent") { h.storedMessages().any { (it.messagePayload as? FileMessagePayload)?.fileName?.endsWith("notes.txt") == true } }
    }
}
