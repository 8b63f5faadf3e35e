/*
 * Checks the per-message actions of MessageActionStore: revoke, delete, pin, reactions, read
 * receipts, translation, voice to text, media download and forwarding, with each result seen from
 * the other user's side. Every test sends from one fresh user, switches login, and reloads the
 * history with loadHistory before acting or asserting. An action store is created from one
 * MessageInfo, so it must be built from a message read after the latest load. Where a change
 * reaches the list later, idleUntil polls until it shows.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ForwardMessageOption
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MergedMessageListCompletionHandler
import io.trtc.tuikit.atomicxcore.api.message.MergedMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageActionStore
import io.trtc.tuikit.atomicxcore.api.message.MessageForwardType
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageListType
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import io.trtc.tuikit.atomicxcore.api.message.MessageStatus
import io.trtc.tuikit.atomicxcore.api.message.MessageType
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageActionStoreTest {

    /**
     * Takes the last element of the loaded list, which the test treats as the message just sent.
     */
    private fun lastMessage(conversationID: String): MessageInfo =
        loadHistory(conversationID).state.messageList.value.last()

    @Test
    fun revokedMessageShowsRevokedToTheReceiverAndDeletedOneLeavesTheList() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        sendText("c2c_$b", "oops")
        sendText("c2c_$b", "keep")
        sendText("c2c_$b", "gone")
        // The history is read once, and both the revoke and the delete act on messages from this
        // one snapshot.
        val history = loadHistory("c2c_$b").state.messageList.value
        ok("revoke") { MessageActionStore.create(history.first { it.text == "oops" }).revoke(it) }
        ok("delete") { MessageActionStore.create(history.first { it.text == "gone" }).delete(it) }
        // The deleted message is gone after a reload. The revoked one stays in the list and
        // reaches b with status REVOKED and a as revoker.
        assertFalse(loadHistory("c2c_$b").state.messageList.value.any { it.text == "gone" })

        loginAs(b)
        val seen = loadHistory("c2c_$a").state.messageList.value
        assertEquals(MessageStatus.REVOKED, seen.first { it.text == "oops" }.status)
        assertEquals(a, seen.first { it.text == "oops" }.revokerInfo!!.userID)
    }

    @Test
    fun pinReactionsAndReadReceiptsInAGroup() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        // A group conversation ID is "group_" followed by the group ID. needReadReceipt on the
        // send below is what lets b's receipt be counted.
        val conversationID = "group_" + createGroup(GroupCreateParams(GroupType.WORK, "g", memberList = listOf(b)))
        ok("send") {
            MessageInputStore.create(conversationID).sendMessage(
                SendMessagePayload.TextSendMessagePayload("news"), SendMessageOption(needReadReceipt = true), it
            )
        }
        val news = lastMessage(conversationID)
        ok("pin") { MessageActionStore.create(news).pin(true, it) }
        // Loading with the PINNED list type fills pinnedMessageList, which must hold exactly the
        // pinned message.
        val pinned = loadHistory(conversationID, MessageLoadOption(messageListType = MessageListType.PINNED))
        assertEquals(listOf(news.msgID), pinned.state.pinnedMessageList.value.map { it.msgID })

        loginAs(b)
        val list = loadHistory(conversationID)
        val seen = list.state.messageList.value.first { it.msgID == news.msgID }
        // b reacts to and acknowledges the message taken from b's own loaded list, not a's copy.
        ok("react") { MessageActionStore.create(seen).addReaction("like", it) }
        ok("read receipt") { list.sendMessageReadReceipts(listOf(seen), it) }

        loginAs(a)
        val again = loadHistory(conversationID)
        // a reloads and polls until the message shows one "like" from one user and a readCount of
        // 1.
        idleUntil("reaction and receipt") {
            val m = again.state.messageList.value.first { it.msgID == news.msgID }
            m.reactionList.any { it.reactionID == "like" && it.totalUserCount == 1 } && m.readReceiptInfo?.readCount == 1
        }
        // A fresh action store is built from the reloaded message, so its read and reaction lists
        // each contain b alone.
        val action = MessageActionStore.create(again.state.messageList.value.first { it.msgID == news.msgID })
        ok("read members") { action.loadReadMembers(10, it) }
        assertEquals(listOf(b), action.state.readMemberList.value.map { it.userID })
        ok("reaction users") { action.loadReactionUsers("like", 10, it) }
        assertEquals(listOf(b), action.state.reactionUserList.value.map { it.userID })
    }

    @Test
    fun translationVoiceToTextAndDownloadUpdateTheOpenList() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // Fixed byte contents let the downloaded file be compared byte for byte with what was
        // sent.
        val image = File(dir, "pic.png").apply { writeBytes(ByteArray(32) { 7 }) }
        val voice = File(dir, "voice.m4a").apply { writeBytes(ByteArray(32) { 3 }) }
        val input = MessageInputStore.create("c2c_$b")
        sendText("c2c_$b", "hello")
        ok("image") { input.sendMessage(SendMessagePayload.ImageSendMessagePayload(image.absolutePath, 4, 8), null, it) }
        ok("voice") { input.sendMessage(SendMessagePayload.AudioSendMessagePayload(voice.absolutePath, 2), null, it) }

        loginAs(b)
        val list = loadHistory("c2c_$a")
        // Looks the message up again on each call, so the polls below see payload updates made
        // after the call's handler returns.
        fun find(type: MessageType) = list.state.messageList.value.first { it.messageType == type }
        ok("translate") { MessageActionStore.create(find(MessageType.TEXT)).translateText(listOf("hello"), null, "fr", it) }
        // translatedText is a map keyed by source text, so success shows as a "hello" key.
        idleUntil("translation") { (find(MessageType.TEXT).messagePayload as TextMessagePayload).translatedText?.containsKey("hello") == true }

        ok("voice to text") { MessageActionStore.create(find(MessageType.AUDIO)).convertVoiceToText("en", it) }
        idleUntil("asr text") { !(find(MessageType.AUDIO).messagePayload as AudioMessagePayload).asrText.isNullOrEmpty() }

        // On one machine the sender's file is at hand; without a local path, as on the receiver's
        // device, the store downloads the original into the app's files folder.
        val remoteImage = find(MessageType.IMAGE).copy(messagePayload = ImageMessagePayload())
        // The copy with an empty ImageMessagePayload has no local path, so downloadMedia must
        // fetch the image.
        ok("download") { MessageActionStore.create(remoteImage).downloadMedia(null, it) }
        // The prefix the downloaded original must sit under in the app's files folder.
        val mediaDir = RuntimeEnvironment.getApplication().filesDir.absolutePath + "/atomicx_core_data/image/"
        idleUntil("downloaded path") {
            (find(MessageType.IMAGE).messagePayload as ImageMessagePayload).originalImagePath?.startsWith(mediaDir) == true
        }
        val path = (find(MessageType.IMAGE).messagePayload as ImageMessagePayload).originalImagePath!!
        assertTrue(File(path).readBytes().contentEquals(image.readBytes()))
    }

    @Test
    fun forwardOneByOneAndMerged() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        val c = uniqueUser("c")
        loginAs(b)
        loginAs(c)
        loginAs(a)
        sendText("c2c_$b", "x")
        sendText("c2c_$b", "y")
        val source = loadHistory("c2c_$b")
        val messages = source.state.messageList.value
        // SEPARATE sends each message on its own. MERGED sends one message carrying the title
        // "chat" and the given lines.
        ok("forward separate") { source.forwardMessages(messages, ForwardMessageOption(MessageForwardType.SEPARATE), "c2c_$c", it) }
        ok("forward merged") {
            source.forwardMessages(
                messages,
                ForwardMessageOption(MessageForwardType.MERGED, ForwardMessageOption.MergedForwardInfo("chat", listOf("a: x", "a: y"), "[chat history]")),
                "c2c_$c", it
            )
        }

        loginAs(c)
        val seen = loadHistory("c2c_$a").state.messageList.value
        // c sees x and y as separate text messages in send order, alongside the single merged
        // message.
        assertEquals(listOf("x", "y"), seen.filter { it.messageType == MessageType.TEXT }.map { it.text })
        val merged = seen.single { it.messageType == MessageType.MERGED }
        assertEquals("chat", (merged.messagePayload as MergedMessagePayload).title)
        var inner: List<MessageInfo>? = null
        MessageActionStore.create(merged).downloadMergedMessageList(object : MergedMessageListCompletionHandler {
            override fun onSuccess(messageList: List<MessageInfo>) { inner = messageList }
            override fun onFailure(code: Int, desc: String) { throw AssertionError("$code $desc") }
        })
        idleUntil("merged list") { inner != null }
        // The merged message's inner list is fetched and must hold x and y in their original
        // order.
        assertEquals(listOf("x", "y"), inner!!.map { it.text })
    }
}
