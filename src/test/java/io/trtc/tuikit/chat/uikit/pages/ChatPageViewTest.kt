/*
 * Robolectric tests of page behaviour that spans the message list and the input. The tests cover
 * the peer's typing indicator timing out, multi-select swapping the input for the list's footer,
 * and opening the page around a message found by search. Each test signs in both users and builds
 * its page through the harness.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ListAdapter
import com.tencent.imsdk.v2.PeerPush
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.idleUntil
import io.trtc.tuikit.atomicxcore.loginAs
import io.trtc.tuikit.atomicxcore.uniqueUser
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatPageViewTest {
    private val peer = uniqueUser("peer")
    private val me = uniqueUser("me")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun send(h: ChatPageHarness, text: String) {
        h.input.editText.setText(text)
        h.input.sendButton.performClick()
    }

    @Test
    fun showsThePeerTypingUntilTheNoticesStop() {
        loginAs(peer)
        loginAs(me)
        val h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        idle()
        // A custom message from the peer carrying typingStatus 1 starts the typing indicator.
        PeerPush.customMessage(peer, """{"businessID":"user_typing_status","typingStatus":1}""")
        idleUntil("typing shown") { h.typing.lastOrNull() == true }
        // Moves the clock 6 seconds with no further notices, so the indicator must turn off
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf(true, false), h.typing)
    }

    @Test
    fun multiSelectHandsTheBottomToTheListFooter() {
        loginAs(peer)
        loginAs(me)
        val h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        idle()
        send(h, "pick me")
        idleUntil("sent") { h.storedMessages().isNotEmpty() }
        val message = h.storedMessages().first()
        h.page.messageListView.viewModel.enterMultiSelectMode(message)
        // While multi-select is on, the input is GONE. Exiting brings it back to VISIBLE.
        idleUntil("multi-select") { h.page.isInMultiSelectMode() && h.input.visibility == View.GONE }
        h.page.exitMultiSelectMode()
        idleUntil("input back") { !h.page.isInMultiSelectMode() && h.input.visibility == View.VISIBLE }
    }

    @Test
    fun opensAroundTheMessageFoundBySearch() {
        loginAs(peer)
        loginAs(me)
        val conversationID = ConversationIDUtil.fromUser(peer)
        val writer = ChatPageHarness(conversationID)
        idle()
        for (i in 1..30) send(writer, "line $i")
        // A page of 50 is larger than the 30 lines, so all of them are read back.
        idleUntil("30 lines") { writer.storedMessages(50).size == 30 }
        val target = writer.storedMessages(50).first { (it.messagePayload as? TextMessagePayload)?.text == "line 2" }
        val h = ChatPageHarness(conversationID, target)
        @Suppress("UNCHECKED_CAST")
        fun shown() = (h.page.messageListView.recyclerView.adapter as ListAdapter<MessageInfo, *>).currentList
        idleUntil("located list") { shown().any { it.msgID == target.msgID } }
        // Because the list opened at an old message, newer messages are still left to load.
        assertTrue(h.page.messageListView.viewModel.hasNewerMessages)
    }
}
