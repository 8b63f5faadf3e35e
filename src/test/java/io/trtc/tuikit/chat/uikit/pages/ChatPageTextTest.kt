/*
 * Robolectric tests that drive the text side of the chat input and check the results through the
 * message store or the conversation. The tests cover inserting an emoji from the panel, picking
 * group members after typing "@", and quoting a message that the list asks for. They also cover
 * the draft saved when the page leaves the window, and the host's actions in the more panel. Each
 * test signs in the peer and then me, and opens a fresh harness. Asynchronous sends are awaited
 * with idleUntil instead of a single idle.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationListStore
import io.trtc.tuikit.atomicxcore.api.conversation.GetConversationInfoCompletionHandler
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationInfo
import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.createGroup
import io.trtc.tuikit.atomicxcore.idleUntil
import io.trtc.tuikit.atomicxcore.loginAs
import io.trtc.tuikit.atomicxcore.uniqueUser
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil
import io.trtc.tuikit.chat.uikit.components.messagelist.viewmodel.MessageListRuntimeEvents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChatPageTextTest {
    private val peer = uniqueUser("peer")
    private val me = uniqueUser("me")

    /**
     * Runs every task that is due on the main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the first stored message whose text payload equals the text exactly, or null.
     * Messages with other payload types never match.
     */
    private fun textOf(h: ChatPageHarness, text: String) =
        h.storedMessages().firstOrNull { (it.messagePayload as? TextMessagePayload)?.text == text }

    @Test
    fun sendsTextWithAnEmojiFromThePanel() {
        loginAs(peer)
        loginAs(me)
        val h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        idle()
        h.input.editText.setText("hi ")
        // With the cursor at 3, after "hi ", the emoji is inserted at the end, so the expected
        // text is "hi " followed by the emoji's key.
        h.input.editText.setSelection(3)
        h.input.emojiButton.performClick()
        assertEquals(android.view.View.VISIBLE, h.input.emojiPanel.visibility)
        // Clicking item 0 inserts the panel's first emoji. The next line reads that same entry's
        // key to build the expected text.
        h.input.emojiPanel.performItemClick(null, 0, 0)
        val emoji = h.input.emojiPanel.emojis[0].key
        h.input.sendButton.performClick()
        idleUntil("text in the store") { textOf(h, "hi $emoji") != null }
        // A successful send leaves the field empty.
        assertEquals("", h.input.editText.text.toString())
    }

    @Test
    fun mentionsAGroupMemberPickedAfterTypingAt() {
        // The second member's name begins with the first's.
        val peer2 = peer + "2"
        loginAs(peer)
        loginAs(peer2)
        loginAs(me)
        // A WORK group with both peers as members, so the picker offers both names.
        val groupID = createGroup(GroupCreateParams(GroupType.WORK, "team", memberList = listOf(peer, peer2)))
        val h = ChatPageHarness(ConversationIDUtil.fromGroup(groupID))
        idle()
        h.input.editText.text.append("hello ")
        // "@" is appended on its own so that typing it is what opens the member picker.
        h.input.editText.text.append("@")
        idleUntil("member picker") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // indexOf matches whole labels, so peer picks its own entry and not peer2's, even though
        // peer2's label starts with peer's.
        val items = shadowOf(dialog).items.map { it.toString() }
        shadowOf(dialog).clickOnItem(items.indexOf(peer))
        // The picker replaces the typed "@" with "@name " and leaves a trailing space.
        assertEquals("hello @$peer ", h.input.editText.text.toString())
        h.input.editText.text.append("look")
        h.input.sendButton.performClick()
        idleUntil("mention in the store") { textOf(h, "hello @$peer look") != null }
        // atUserList holds exactly the member who was picked.
        assertEquals(listOf(peer), textOf(h, "hello @$peer look")!!.atUserList)

        // Both mentioned, then the shorter name deleted: only the longer one is mentioned.
        var last = dialog
        for (member in listOf(peer, peer2)) {
            h.input.editText.text.append("@")
            // Identity (!==) waits for a new dialog, because the previous one stays the latest
            // until the picker opens again.
            idleUntil("member picker") { ShadowAlertDialog.getLatestAlertDialog() !== last }
            last = ShadowAlertDialog.getLatestAlertDialog()
            // Reuses the item positions from the first dialog, on the basis that both dialogs list
            // the members in the same order.
            shadowOf(last).clickOnItem(items.indexOf(member))
        }
        // The field is "@peer @peer2 " here. Deleting the length of "@peer " removes the first
        // mention, and appending "hi" leaves "@peer2 hi".
        h.input.editText.text.delete(0, "@$peer ".length)
        h.input.editText.text.append("hi")
        h.input.sendButton.performClick()
        idleUntil("second mention in the store") { textOf(h, "@$peer2 hi") != null }
        // The deleted mention no longer appears in atUserList; only peer2 remains.
        assertEquals(listOf(peer2), textOf(h, "@$peer2 hi")!!.atUserList)
    }

    @Test
    fun quotesTheMessageTheListAsksFor() {
        loginAs(peer)
        loginAs(me)
        val h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        idle()
        h.input.editText.setText("first")
        h.input.sendButton.performClick()
        idleUntil("first") { textOf(h, "first") != null }
        val first = textOf(h, "first")!!
        // Emits the map that the message list sends when a user chooses quote, with the message
        // and its text. The input view listens to these events.
        MessageListRuntimeEvents.events.tryEmit(mapOf("source" to "MessageList", "event" to "onQuoteMessage", "message" to first, "text" to "first"))
        idleUntil("quote bar") { h.input.quoteBar.visibility == android.view.View.VISIBLE }
        h.input.editText.setText("reply")
        h.input.sendButton.performClick()
        idleUntil("reply") { textOf(h, "reply") != null }
        // The reply's quote points at the first message by msgID, and sending hides the quote bar.
        assertEquals(first.msgID, textOf(h, "reply")!!.quoteInfo?.msgID)
        assertEquals(android.view.View.GONE, h.input.quoteBar.visibility)
    }

    @Test
    fun keepsTheUnsentTextAsTheConversationDraft() {
        loginAs(peer)
        loginAs(me)
        val conversationID = ConversationIDUtil.fromUser(peer)
        val h = ChatPageHarness(conversationID)
        idle()
        h.input.editText.setText("hello")
        h.input.sendButton.performClick()
        idleUntil("hello") { textOf(h, "hello") != null }
        h.input.editText.setText("half a thought")
        (h.page.parent as android.view.ViewGroup).removeView(h.page)
        idle()
        var draft: String? = null
        var done = false
        ConversationListStore.create().getConversationInfo(conversationID, object : GetConversationInfoCompletionHandler {
            override fun onSuccess(conversationInfo: ConversationInfo) { draft = conversationInfo.draftText; done = true }
            // done is set on failure too, so the wait ends and the assertion below fails with a
            // null draft.
            override fun onFailure(code: Int, desc: String) { done = true }
        })
        idleUntil("conversation info") { done }
        assertEquals("half a thought", draft)
        // A new page on the same conversation must fill the field from the stored draft.
        val again = ChatPageHarness(conversationID)
        idleUntil("draft back in the field") { again.input.editText.text.toString() == "half a thought" }
    }

    @Test
    fun morePanelRunsTheHostsRedPacketAndVoiceCallActions() {
        loginAs(peer)
        loginAs(me)
        val h = ChatPageHarness(ConversationIDUtil.fromUser(peer))
        idle()
        val ids = h.input.menuActions.map { it.ID }
        // The built-in actions come first, in this order, and the red packet appended by the
        // harness comes last.
        assertEquals(listOf("messageInput.album", "messageInput.takePhoto", "messageInput.recordVideo", "messageInput.file", "messageInput.audioCall", "xltx.redPacket"), ids)
        h.input.moreButton.performClick()
        // The panel's direct children are the cells. Each cell's tag is its action's ID.
        val cells = (0 until h.input.morePanel.childCount).map { h.input.morePanel.getChildAt(it) }
        cells.single { it.tag == "xltx.redPacket" }.performClick()
        cells.single { it.tag == "messageInput.audioCall" }.performClick()
        assertEquals(1, h.redPacketTaps)
        // Each tap runs the host's handler exactly once.
        assertEquals(1, h.voiceCallTaps)
    }
}
