/*
 * Drives MessageListView inside a ComponentActivity against the IM manager, with a fresh random
 * pair of user IDs per test so that data from other tests does not show. Peer messages are sent by
 * briefly logging in as the peer. The view is then opened as the chat page does and waited on
 * until its first history load ends. Stores and the adapter's diff answer off the main thread, so
 * tests poll and repeatedly lay the view out at 1080x1920 until the shown rows match the view
 * model. Row texts and dialog entries are found by walking the view tree for text.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSDKConfig
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.imageviewer.ui.ImageViewerActivity
import io.trtc.tuikit.chat.uikit.components.imageviewer.ui.photoview.PhotoView
import io.trtc.tuikit.chat.uikit.components.messagelist.background.MmkvChatBackgroundStore
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageListView
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderConfig
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import kotlinx.coroutines.launch
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The message list as the chat page sets it up (conversation ID, optional message to locate, the
 * list configuration, multi-select and user-click callbacks), on the IM stand-in with a second
 * user who sends.
 */
@RunWith(RobolectricTestRunner::class)
class MessageListViewTest {
    /**
     * Read on each access, so it follows the application Robolectric sets up for the current test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set before every test. The random suffix keeps both IDs distinct from earlier tests.
     */
    private lateinit var me: String
    private lateinit var peer: String

    @Before
    fun login() {
        // Eight characters of a random UUID, shared as the suffix of both user IDs.
        val run = UUID.randomUUID().toString().take(8)
        me = "alice_$run"
        peer = "bob_$run"
        V2TIMManager.getInstance().initSDK(context, 1, V2TIMSDKConfig())
        V2TIMManager.loginForEngine(me)
        idle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the main looper for the given span of its clock, so delayed tasks falling due within it
     * also run. The robot test uses this for replies that arrive later.
     */
    private fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    }

    /** Logs the peer in, runs [send], and logs this user back in. */
    private fun fromPeer(send: () -> Unit) {
        // Each login switch is idled, so the new user is current before the next call.
        V2TIMManager.loginForEngine(peer)
        idle()
        send()
        idle()
        V2TIMManager.loginForEngine(me)
        idle()
    }

    /**
     * The receiver defaults to this user, so a send inside fromPeer goes from the peer to me. The
     * other arguments are null, 0 or false.
     */
    private fun send(message: V2TIMMessage, to: String = me) {
        V2TIMManager.getMessageManager().sendMessage(message, to, null, 0, false, null, null)
        idle()
    }

    private fun text(value: String) = V2TIMManager.getMessageManager().createTextMessage(value)

    /**
     * Writes a file of the given size whose bytes are the low byte of each index, under a UUID
     * prefix so repeated names do not clash, and returns its path.
     */
    private fun file(name: String, bytes: Int = 64): String =
        File(context.cacheDir, "${UUID.randomUUID()}-$name").apply { writeBytes(ByteArray(bytes) { it.toByte() }) }.path

    /**
     * Writes an 8x8 ARGB bitmap as PNG, giving image messages and video snapshots a decodable
     * picture.
     */
    private fun png(name: String): String {
        val f = File(context.cacheDir, "${UUID.randomUUID()}-$name")
        f.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.path
    }

    /** The list in an activity, set up as the chat page does. */
    private fun open(
        conversationID: String = "c2c_$peer",
        locate: MessageInfo? = null,
        config: ChatMessageListConfig = ChatMessageListConfig(),
    ): MessageListView {
        // A new activity per call, so a test can hold two lists at once, as the locate step does.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = MessageListView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.setup(conversationID, locate, config, {}, {})
        // Loaded hides the status line; a failure makes it tappable.
        waitFor { view.initialHistoryStatusView.visibility == View.GONE || view.initialHistoryStatusView.isClickable }
        settle(view)
        return view
    }

    /** The stores answer on background threads: runs the main looper until [done] or 5 s. */
    private fun waitFor(done: () -> Boolean) {
        // Returns without failing after 5 s, so a timeout shows up as the assertion that follows.
        // Each round idles, checks, then sleeps 10 ms so background threads can post.
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun settle(view: MessageListView) {
        // The adapter diffs on a background thread: wait until it shows the view model's list.
        waitFor {
            // Builds the display mapper with true and the view model's filter, and compares its
            // output by equality with what the adapter shows.
            view.adapter.currentList == io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListDisplayMapper(
                true,
                view.viewModel::shouldDisplayMessage,
            ).map(view.viewModel.messageList.value)
        }
        // Three rounds of idle, exact measure and layout, so work posted during one pass runs
        // before the next.
        repeat(3) {
            idle()
            view.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
            )
            view.layout(0, 0, 1080, 1920)
        }
        idle()
    }

    /**
     * The view model holds messages oldest first. This reversed view, not a copy, is newest first
     * like the adapter, so first() is the newest message.
     */
    private fun rows(view: MessageListView): List<MessageInfo> = view.viewModel.messageList.value.asReversed()

    /**
     * Finds the adapter position by msgID and scrolls there, then settles so a holder is bound.
     * The !! fails the test if none is.
     */
    private fun rowView(view: MessageListView, message: MessageInfo): View {
        val index = view.adapter.currentList.indexOfFirst { it.msgID == message.msgID }
        view.recyclerView.scrollToPosition(index)
        settle(view)
        return view.recyclerView.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /**
     * Depth-first walk that keeps visible, non-empty TextViews. Only the view's own visibility is
     * checked, not its parents'.
     */
    private fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given text, visible or
     * not.
     */
    private fun find(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Calls showLongPressMenu directly instead of a touch, and returns whatever dialog was shown
     * last.
     */
    private fun longPress(view: MessageListView, message: MessageInfo): Dialog {
        view.showLongPressMenu(message)
        idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Clicks the matching TextView itself. The !! fails the test when no view has exactly that
     * title.
     */
    private fun choose(dialog: Dialog, title: String) {
        find(dialog.window!!.decorView, title)!!.performClick()
        idle()
    }

    /** A work group of this user and [members]; returns its ID. */
    private fun createGroup(name: String, members: List<String>): String {
        var groupID = ""
        V2TIMManager.getGroupManager().createGroup(
            com.tencent.imsdk.v2.V2TIMGroupInfo().apply {
                setGroupType("Work")
                setGroupName(name)
            },
            members.map { member -> com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo().apply { setUserID(member) } },
            object : com.tencent.imsdk.v2.V2TIMValueCallback<String> {
                // Runs during the idle below. An error leaves the returned ID empty.
                override fun onSuccess(t: String) { groupID = t }
                override fun onError(code: Int, desc: String?) = Unit
            },
        )
        idle()
        return groupID
    }

    /**
     * The first message in the view model whose text payload equals value. first throws
     * NoSuchElementException when none does.
     */
    private fun byText(view: MessageListView, value: String) =
        view.viewModel.messageList.value.first { (it.messagePayload as? io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload)?.text == value }

    @Test
    fun historyPagesBothWaysLocatesAndReturnsToLatest() {
        // The peer sends 45 texts, m1 to m45, more than two pages.
        fromPeer { (1..45).forEach { send(text("m$it")) } }
        val view = open()
        // The first load shows one page of 20, newest first, so the top row is m45.
        assertEquals(20, view.adapter.itemCount)
        assertEquals("m45", (view.adapter.currentList.first().messagePayload as io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload).text)

        // One older page brings the count to 40.
        view.viewModel.loadMoreOlderMessage()
        settle(view)
        assertEquals(40, view.adapter.itemCount)

        // Opened at m5: the window starts around it, newer pages wait, the entry leads back.
        val located = open(locate = byText(view, "m10"))
        assertTrue(located.viewModel.messageList.value.any { it.msgID == byText(view, "m10").msgID })
        assertTrue(located.viewModel.hasNewerMessages)
        // No real scroll happens, so the entry's visibility is recomputed explicitly. Tapping it
        // reloads the newest page, puts m45 on top and clears hasNewerMessages.
        located.updateFloatingEntryForScroll()
        assertEquals(View.VISIBLE, located.floatingEntryView.visibility)
        located.floatingEntryView.performClick()
        settle(located)
        assertEquals("m45", (located.adapter.currentList.first().messagePayload as io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload).text)
        assertFalse(located.viewModel.hasNewerMessages)

        // A reload that fails over the shown messages leaves them without the status line.
        V2TIMManager.logoutForEngine()
        // Logging out first is what makes this reload fail. The 40 rows already shown must stay.
        view.viewModel.loadInitialMessages(null)
        waitFor { view.viewModel.initialHistoryLoadState.value == io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.InitialHistoryLoadState.FAILED }
        settle(view)
        assertEquals(io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.InitialHistoryLoadState.FAILED, view.viewModel.initialHistoryLoadState.value)
        assertEquals(40, view.adapter.itemCount)
        assertEquals(View.GONE, view.initialHistoryStatusView.visibility)
    }

    @Test
    fun leavingTheWindowBeforeSetupIsQuiet() {
        // The list is attached and then replaced without setup. The test passes as long as nothing
        // throws.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(MessageListView(activity))
        idle()
        activity.setContentView(View(activity))
        idle()
    }

    @Test
    fun incomingMessagesAppearAndCountOnTheFloatingEntryAwayFromTheLatest() {
        // The test expects each text sent to this ID to be answered by one stream message, which
        // ask waits for.
        val robot = "@RBT#helper_$me"
        val view = open("c2c_$robot")
        val input = io.trtc.tuikit.atomicxcore.api.message.MessageInputStore.create("c2c_$robot")
        // Sends text, then advances the looper in 500 ms steps until the number of ended stream
        // replies reaches replies, for up to 5 s. Like waitFor, it never fails on timeout.
        fun ask(text: String, replies: Int) {
            input.sendMessage(io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload.TextSendMessagePayload(text), null, null)
            val end = System.currentTimeMillis() + 5_000
            while (System.currentTimeMillis() < end && view.viewModel.messageList.value.count {
                    (it.messagePayload as? io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload)?.isStreamEnded == true
                } < replies) {
                idleFor(500)
                Thread.sleep(10)
            }
            settle(view)
        }
        // The reply row is expected to show hi without the asterisks.
        ask("**hi**", 1)
        val reply = view.viewModel.messageList.value.last()
        assertFalse(reply.isSentBySelf)
        assertTrue(texts(rowView(view, reply)).any { it == "hi" })

        // Away from the newest rows, a new reply is counted on the floating entry instead.
        (2..15).forEach { ask("q$it", it) }
        // After fifteen exchanges, scrolling to the last adapter position, the oldest row, takes
        // the newest rows out of view.
        view.recyclerView.scrollToPosition(view.adapter.itemCount - 1)
        settle(view)
        ask("last", 16)
        assertEquals(View.VISIBLE, view.floatingEntryView.visibility)
        // Both last and its reply arrive while away, yet the string is expected to be formatted
        // with a count of 1.
        assertEquals(context.getString(R.string.message_list_new_messages, 1), view.floatingEntryView.text.toString())
        view.floatingEntryView.performClick()
        settle(view)
        // Tapping the entry returns to the newest rows and hides it.
        assertEquals(View.GONE, view.floatingEntryView.visibility)
    }

    @Test
    fun rowsShowEveryKindWithStatusQuoteAndReactions() {
        // Renders a custom message as CARD followed by the length of its custom data.
        val card = object : MessageContentRenderer {
            override fun getRenderConfig() = MessageRenderConfig(true, false)
            override fun createView(context: Context, parent: ViewGroup): View = TextView(context)
            override fun bindView(view: View, renderContext: MessageRenderContext) {
                (view as TextView).text = "CARD " + (renderContext.message.messagePayload as io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload).customData.length
            }
            override fun onViewRecycled(view: View) = Unit
        }
        // Registered for businessID test_card with 0 and a summary lambda that gives [card].
        val config = ChatMessageListConfig().setCustomMessageRenderer("test_card", card, 0) { "[card]" }
        fromPeer {
            val mm = V2TIMManager.getMessageManager()
            send(text("hello"))
            send(mm.createImageMessage(png("a.png")))
            // A 3-second voice clip, expected below as 3 followed by a double quote.
            send(mm.createSoundMessage(file("a.m4a"), 3))
            send(mm.createVideoMessage(file("a.mp4"), "mp4", 5, png("s.png")))
            send(mm.createFileMessage(file("doc.pdf", 2048), "doc.pdf"))
            send(mm.createFaceMessage(1, "smile".toByteArray()))
            send(mm.createCustomMessage("""{"businessID":"test_card"}""".toByteArray(), "", null))
            // A 65-second call record, expected to show its duration as 01:05 in minutes and
            // seconds.
            send(mm.createCustomMessage("""{"businessID":"call","mediaType":"voice","result":"completed","durationSeconds":65}""".toByteArray(), "", null))
        }
        val view = open(config = config)
        // Reversing the newest-first rows gives the sending order, so index 0 is the text, 1 the
        // image, 2 the voice, 3 the video, 4 the file, 5 the face, 6 the card and 7 the call.
        val all = rows(view).reversed()
        val shown = all.map { texts(rowView(view, it)).joinToString("|") }
        assertTrue(shown[0].contains("hello"))
        assertTrue(shown[2].contains("3\""))
        assertTrue(shown[4].contains("doc.pdf"))
        assertTrue(shown[5].contains(context.getString(R.string.message_list_summary_face)))
        assertTrue(shown[6].contains("CARD"))
        assertTrue(shown[7].contains(context.getString(R.string.message_list_call_duration, "01:05")))

        // An own quote reply with a read receipt, then a reaction on it.
        val quoted = byText(view, "hello")
        io.trtc.tuikit.atomicxcore.api.message.MessageInputStore.create("c2c_$peer").sendMessage(
            io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload.TextSendMessagePayload("reply"),
            io.trtc.tuikit.atomicxcore.api.message.SendMessageOption(needReadReceipt = true, quotedMessage = quoted),
            null,
        )
        settle(view)
        val reply = byText(view, "reply")
        val replyRow = texts(rowView(view, reply)).joinToString("|")
        assertTrue(replyRow, replyRow.contains("hello"))
        // The peer has sent no receipt, so the own reply shows the unread label next to the quoted
        // hello.
        assertTrue(replyRow, replyRow.contains(context.getString(R.string.message_list_unread)))
        // A single toggle by this user is expected to show the reaction with a count of 1.
        view.viewModel.toggleReaction(reply, "\uD83D\uDC4D")
        settle(view)
        assertTrue(texts(rowView(view, byText(view, "reply"))).any { it == "\uD83D\uDC4D 1" })
    }

    @Test
    fun longPressMenuCopiesQuotesRecallsTranslatesDeletesAndForwardsSelected() {
        fromPeer { send(text("from peer")) }
        val view = open()
        io.trtc.tuikit.atomicxcore.api.message.MessageInputStore.create("c2c_$peer").sendMessage(
            io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload.TextSendMessagePayload("mine"), null, null,
        )
        settle(view)

        choose(longPress(view, byText(view, "from peer")), context.getString(R.string.message_list_action_copy))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the message text in the clipboard's first item.
        assertEquals("from peer", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Others' messages cannot be recalled; own ones can, within the window.
        assertTrue(find(longPress(view, byText(view, "from peer")).window!!.decorView, context.getString(R.string.message_list_action_recall)) == null)
        choose(longPress(view, byText(view, "mine")), context.getString(R.string.message_list_action_recall))
        settle(view)
        // After recall, the newest row is mine with status REVOKED.
        assertEquals(MessageStatus.REVOKED, rows(view).first().status)

        val events = mutableListOf<Map<String, Any?>>()
        // With Dispatchers.Unconfined, collection starts inside launch on this thread, before the
        // quote action emits.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Unconfined).launch {
            io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListRuntimeEvents.events.collect { events.add(it) }
        }
        choose(longPress(view, byText(view, "from peer")), context.getString(R.string.message_list_action_quote))
        assertEquals("onQuoteMessage", events.last()["event"])
        assertEquals("from peer", events.last()["text"])

        choose(longPress(view, byText(view, "from peer")), context.getString(R.string.message_list_action_translate))
        settle(view)
        // The row is expected to show the text at least twice once the translation is shown.
        assertTrue(texts(rowView(view, byText(view, "from peer"))).count { it == "from peer" } >= 2)

        choose(longPress(view, byText(view, "from peer")), context.getString(R.string.message_list_action_delete))
        // Delete opens a confirmation dialog whose button has the same title.
        val confirm = ShadowDialog.getLatestDialog()
        choose(confirm, context.getString(R.string.message_list_action_delete))
        settle(view)
        assertTrue(view.adapter.currentList.none { it.msgID == byText(view, "from peer").msgID })

        fromPeer { send(text("one")); send(text("two")) }
        // The reload brings the peer's two new texts, one and two, into the list.
        view.viewModel.loadInitialMessages(null)
        settle(view)
        choose(longPress(view, byText(view, "one")), context.getString(R.string.message_list_action_multi_select))
        assertTrue(view.isInMultiSelectMode())
        // The test then expects both one and two to be selected, one from starting multi-select on
        // it and two from this toggle.
        view.viewModel.toggleSelection(byText(view, "two"))
        settle(view)
        // Both forwarded as one chat record into this chat.
        find(view, context.getString(R.string.message_list_action_forward))!!.performClick()
        idle()
        // After merged forwarding is chosen, a selector alert lists targets. The item containing
        // the peer's ID is checked and confirmed, and the wait ends once a MERGED message appears.
        choose(ShadowDialog.getLatestDialog(), context.getString(R.string.message_list_forward_merged))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val selector = ShadowAlertDialog.getLatestAlertDialog()
        val items = shadowOf(selector).items.map { it.toString() }
        shadowOf(selector).clickOnItem(items.indexOfFirst { it.contains(peer) })
        selector.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { view.viewModel.messageList.value.any { it.messageType == io.trtc.tuikit.atomicxcore.api.message.MessageType.MERGED } }
        settle(view)
        // Forwarding ends multi-select mode.
        assertFalse(view.isInMultiSelectMode())

        choose(longPress(view, byText(view, "one")), context.getString(R.string.message_list_action_multi_select))
        view.viewModel.toggleSelection(byText(view, "two"))
        settle(view)
        find(view, context.getString(R.string.message_list_action_delete))!!.performClick()
        // Deleting the selection asks for confirmation again. It then leaves multi-select mode and
        // removes both rows.
        choose(ShadowDialog.getLatestDialog(), context.getString(R.string.message_list_action_delete))
        settle(view)
        assertFalse(view.isInMultiSelectMode())
        assertTrue(view.adapter.currentList.none { it.msgID == byText(view, "one").msgID || it.msgID == byText(view, "two").msgID })
    }

    @Test
    fun groupReadListAndWhoReactedOpenFromTheRow() {
        // A work group of this user and the peer. The message below asks for read receipts.
        val groupID = createGroup("team", listOf(peer))
        val view = open("group_$groupID")
        io.trtc.tuikit.atomicxcore.api.message.MessageInputStore.create("group_$groupID").sendMessage(
            io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload.TextSendMessagePayload("ping"),
            io.trtc.tuikit.atomicxcore.api.message.SendMessageOption(needReadReceipt = true),
            null,
        )
        // The reaction is toggled only after the send reported success.
        waitFor { view.viewModel.messageList.value.any { it.status == MessageStatus.SEND_SUCCESS } }
        val ping = byText(view, "ping")
        view.viewModel.toggleReaction(ping, "\uD83D\uDC4D")
        waitFor { byText(view, "ping").reactionList.any { it.reactedByMyself } }
        // As the peer, the message is found by ID and a read receipt sent. The reload then waits
        // for readCount 1.
        fromPeer {
            V2TIMManager.getMessageManager().findMessages(listOf(ping.msgID), object : com.tencent.imsdk.v2.V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(t: List<V2TIMMessage>) {
                    V2TIMManager.getMessageManager().sendMessageReadReceipts(t, null)
                }
                override fun onError(code: Int, desc: String?) = Unit
            })
            idle()
        }
        view.viewModel.loadInitialMessages(null)
        waitFor { byText(view, "ping").readReceiptInfo?.readCount == 1 }
        settle(view)

        val row = rowView(view, byText(view, "ping"))
        (find(row, context.getString(R.string.message_list_read_all)) ?: find(row, context.getString(R.string.message_list_read_count, 1)))!!.let { (it.parent as View).performClick() }
        waitFor { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, peer) } != null }
        assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView, peer))

        // A long press on the reaction chip opens who reacted, expected to list this user.
        find(rowView(view, byText(view, "ping")), "\uD83D\uDC4D 1")!!.performLongClick()
        waitFor { ShadowDialog.getLatestDialog()?.let { find(it.window!!.decorView, me) } != null }
        assertNotNull(find(ShadowDialog.getLatestDialog().window!!.decorView, me))
    }

    @Test
    fun whoReactedPagesPastTwentyAndOnlyTheOwnEntryTakesTheReactionBack() {
        // LoginStore is also logged in as this user.
        io.trtc.tuikit.atomicxcore.api.login.LoginStore.shared.login(context, 1, me, "sig-$me", null)
        // 22 voters plus this user make 23 reactions, more than a page of twenty.
        val voters = List(22) { "voter${it}_$me" }
        val groupID = createGroup("vote", voters)
        val view = open("group_$groupID")
        io.trtc.tuikit.atomicxcore.api.message.MessageInputStore.create("group_$groupID").sendMessage(
            io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload.TextSendMessagePayload("vote"), null, null,
        )
        waitFor { view.viewModel.messageList.value.any { it.status == MessageStatus.SEND_SUCCESS } }
        view.viewModel.toggleReaction(byText(view, "vote"), "\uD83D\uDC4D")
        waitFor { byText(view, "vote").reactionList.any { it.reactedByMyself } }
        // Each voter logs in, finds the message and adds the same reaction, with the looper idled
        // before the next switch.
        voters.forEach { voter ->
            V2TIMManager.loginForEngine(voter)
            V2TIMManager.getMessageManager().findMessages(listOf(byText(view, "vote").msgID), object : com.tencent.imsdk.v2.V2TIMValueCallback<List<V2TIMMessage>> {
                override fun onSuccess(t: List<V2TIMMessage>) = V2TIMManager.getMessageManager().addMessageReaction(t.first(), "\uD83D\uDC4D", null)
                override fun onError(code: Int, desc: String?) = Unit
            })
            idle()
        }
        V2TIMManager.loginForEngine(me)
        view.viewModel.loadInitialMessages(null)
        // 23 equals the 22 voters plus this user.
        waitFor { byText(view, "vote").reactionList.firstOrNull()?.totalUserCount == 23 }
        settle(view)

        find(rowView(view, byText(view, "vote")), "\uD83D\uDC4D 23")!!.performLongClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog()
        // Looked up again on each call. single() fails if the dialog has no ScrollView or more
        // than one.
        val users = { ((dialog.window!!.decorView as ViewGroup).let { root ->
            val found = mutableListOf<android.widget.ScrollView>()
            fun walk(v: View) { if (v is android.widget.ScrollView) found += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(root)
            found.single()
        }) }
        // Each round scrolls to the bottom and expects more pages to load until all 23 users are
        // listed.
        waitFor { users().fullScroll(View.FOCUS_DOWN); (users().getChildAt(0) as ViewGroup).childCount == 23 }
        assertEquals(23, (users().getChildAt(0) as ViewGroup).childCount)

        // Tapping another voter's entry changes nothing. After 20 rounds the dialog is still open
        // and this user's reaction remains.
        find(dialog.window!!.decorView, voters[0])!!.performClick()
        repeat(20) { idle(); Thread.sleep(10) }
        assertTrue(dialog.isShowing)
        assertTrue(byText(view, "vote").reactionList.any { it.reactedByMyself })
        // Tapping this user's own entry takes the reaction back and closes the dialog.
        find(dialog.window!!.decorView, me)!!.performClick()
        waitFor { byText(view, "vote").reactionList.none { it.reactedByMyself } }
        assertFalse(dialog.isShowing)
        assertTrue(byText(view, "vote").reactionList.none { it.reactedByMyself })
    }

    @Test
    fun voiceMessagePlaysOnTapAndStopsOnSecondTap() {
        val clip = file("v.m4a")
        // The MediaPlayer shadow reports a 3000 ms duration for any source.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        fromPeer { send(V2TIMManager.getMessageManager().createSoundMessage(clip, 3)) }
        val view = open()
        val voice = rows(view).first()
        find(rowView(view, voice), "\u25B6 3\"")!!.performClick()
        settle(view)
        assertEquals(voice.msgID, view.viewModel.audioController.playingMessageId.value)
        assertNotNull(find(rowView(view, voice), "\u275A\u275A 3\""))
        find(rowView(view, voice), "\u275A\u275A 3\"")!!.performClick()
        settle(view)
        assertEquals(null, view.viewModel.audioController.playingMessageId.value)
    }

    @Test
    fun fileMessageDownloadsAndOpens() {
        // A 4096-byte file is sent. Tapping its row is expected to start an ACTION_VIEW with a
        // content URI and leave a saved file of the same length.
        fromPeer { send(V2TIMManager.getMessageManager().createFileMessage(file("report.pdf", 4096), "report.pdf")) }
        val view = open()
        val message = rows(view).first()
        find(rowView(view, message), texts(rowView(view, message)).first { it.contains("report.pdf") })!!.performClick()
        settle(view)
        val opened: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content", opened.data?.scheme)
        assertEquals(4096L, File(view.viewModel.messageList.value.first().let {
            (it.messagePayload as io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload).filePath!!
        }).length())
    }

    @Test
    fun imageViewerSwipesToTheVideoAndZooms() {
        fromPeer {
            val mm = V2TIMManager.getMessageManager()
            send(mm.createImageMessage(png("p.png")))
            send(mm.createVideoMessage(file("clip.mp4"), "mp4", 4, png("snap.png")))
        }
        val view = open()
        // Rows are newest first, so last() is the image sent before the video.
        val image = rows(view).last()
        val row = rowView(view, image) as ViewGroup
        // Skips avatars and hidden views, so the first visible ImageView found is the message
        // image.
        fun firstImage(v: View): View? = when {
            v is io.trtc.tuikit.chat.uikit.components.widgets.Avatar || v.visibility != View.VISIBLE -> null
            v is android.widget.ImageView -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstImage(v.getChildAt(it)) }
            else -> null
        }
        (firstImage(row)!!.parent.parent as View).performClick()
        idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, intent.component!!.className)
        // Built from the captured intent, the viewer is expected to hold both media and start at
        // the tapped image, index 0.
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, intent).setup().get()
        idle()
        assertEquals(2, viewer.adapter.itemCount)
        assertEquals(0, viewer.pager.currentItem)
        viewer.pager.currentItem = 1
        idle()
        assertEquals(1, viewer.pager.currentItem)
        // A page holder is bound directly, outside the pager, to check zoom. Scale starts at 1,
        // and setScale(3f, false) is expected to hold.
        val page = viewer.adapter.onCreateViewHolder(viewer.pager, 0)
        viewer.adapter.onBindViewHolder(page, 0)
        val photo = ((page.itemView as ViewGroup).getChildAt(0) as PhotoView)
        photo.layout(0, 0, 1080, 1920)
        waitFor { photo.drawable != null }
        assertEquals(1f, photo.getScale(), 0.01f)
        photo.setScale(3f, false)
        assertEquals(3f, photo.getScale(), 0.01f)
    }

    @Test
    fun chatBackgroundImageComesFromTheConversationSetting() {
        val conversationID = "c2c_$peer"
        // Stored before opening, so the view finds it during setup.
        MmkvChatBackgroundStore(context).setBackground(conversationID, "file://" + png("bg.png"))
        val view = open(conversationID, config = ChatMessageListConfig(defaultBackgroundColor = 0xFF112233.toInt()))
        // The configured color is the background of backgroundView, while the stored image becomes
        // its drawable.
        assertEquals(0xFF112233.toInt(), (view.backgroundView.background as android.graphics.drawable.ColorDrawable).color)
        waitFor { view.backgroundView.drawable != null }
        assertNotNull(view.backgroundView.drawable)

        // A change made on the settings page reaches the open chat.
        MmkvChatBackgroundStore(context).clearBackground(conversationID)
        idle()
        // Clearing takes effect in the open view after only an idle, without reopening.
        assertEquals(null, view.backgroundView.drawable)
    }
}
