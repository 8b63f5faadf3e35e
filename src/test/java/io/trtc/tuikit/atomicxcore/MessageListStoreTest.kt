/*
 * Exercises MessageListStore end to end: one user sends through MessageInputStore, then the other
 * user signs in and reads the conversation back with loadHistory, or a store already open receives
 * the message. The shared helpers ok, uniqueUser, loginAs, createGroup, sendText and idleUntil
 * come from elsewhere in the package. Every assertion reads the store's state flows right after
 * the call, so each load must have finished by the time ok returns. The last login decides who
 * acts, which is why every test signs in b before a.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.group.GroupCreateParams
import io.trtc.tuikit.atomicxcore.api.group.GroupType
import io.trtc.tuikit.atomicxcore.api.message.AudioMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FaceMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.FileMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.ImageMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadDirection
import io.trtc.tuikit.atomicxcore.api.message.MessageLoadOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessageOption
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.VideoMessagePayload
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Builds a fresh store for one conversation and performs a single load with the given option, so
 * callers get a store whose first page is already in state.messageList. A default
 * MessageLoadOption is used when none is passed.
 */
fun loadHistory(conversationID: String, option: MessageLoadOption = MessageLoadOption()): MessageListStore {
    val store = MessageListStore.create(conversationID)
    ok("loadMessages $conversationID") { store.loadMessages(option, it) }
    return store
}

/**
 * Returns null for any payload that is not a TextMessagePayload, so filters such as last { it.text
 * == ... } simply skip media and custom messages.
 */
val MessageInfo.text: String? get() = (messagePayload as? TextMessagePayload)?.text

@RunWith(RobolectricTestRunner::class)
class MessageListStoreTest {

    /**
     * Writes a cache file of the given size, filled with the bytes 0, 1, 2 and so on, and returns
     * its absolute path, because the media payloads take a local path rather than bytes.
     */
    private fun file(name: String, bytes: Int = 64) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }.absolutePath

    @Test
    fun everyKindOfMessageSentByOneUserIsSeenByTheOther() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        // a signs in last, so the seven sends below go out as a.
        loginAs(a)
        // The conversation is named from the sender's side by the peer's ID; b will read the same
        // chat as c2c_ followed by a's ID.
        val input = MessageInputStore.create("c2c_$b")
        listOf(
            SendMessagePayload.TextSendMessagePayload("text"),
            SendMessagePayload.ImageSendMessagePayload(file("p.png"), 10, 20),
            SendMessagePayload.VideoSendMessagePayload(file("v.mp4"), "mp4", 3, file("v.jpg"), 10, 20),
            SendMessagePayload.AudioSendMessagePayload(file("a.m4a"), 2),
            SendMessagePayload.FileSendMessagePayload(file("doc.pdf"), "doc.pdf", 64),
            SendMessagePayload.FaceSendMessagePayload(4, "smile"),
            SendMessagePayload.CustomSendMessagePayload("{\"k\":1}", "custom")
        ).forEach { payload -> ok("send $payload") { input.sendMessage(payload, null, it) } }

        loginAs(b)
        // The indexes assume the list is ordered oldest first, matching the send order above, with
        // exactly these seven messages in the new conversation.
        val payloads = loadHistory("c2c_$a").state.messageList.value.map { it.messagePayload }
        assertEquals("text", (payloads[0] as TextMessagePayload).text)
        assertTrue(payloads[1] is ImageMessagePayload)
        assertEquals(3, (payloads[2] as VideoMessagePayload).videoDuration)
        assertEquals(2, (payloads[3] as AudioMessagePayload).duration)
        assertEquals("doc.pdf", (payloads[4] as FileMessagePayload).fileName)
        assertEquals(4, (payloads[5] as FaceMessagePayload).index)
        assertEquals("{\"k\":1}", (payloads[6] as CustomMessagePayload).customData)
    }

    @Test
    fun groupTextWithMentionAndQuote() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        val groupID = createGroup(GroupCreateParams(GroupType.WORK, "g", memberList = listOf(b)))
        val conversationID = "group_$groupID"
        sendText(conversationID, "first")
        // last picks the newest match and throws if the text is missing, which would fail the test
        // before the reply is sent.
        val first = loadHistory(conversationID).state.messageList.value.last { it.text == "first" }
        ok("reply") {
            MessageInputStore.create(conversationID).sendMessage(
                SendMessagePayload.TextSendMessagePayload("@b see above"),
                SendMessageOption(atUserList = listOf(b), quotedMessage = first), it
            )
        }

        loginAs(b)
        val reply = loadHistory(conversationID).state.messageList.value.last { it.text == "@b see above" }
        assertEquals(listOf(b), reply.atUserList)
        // The reply's quote must point at the exact message quoted, so the msgID comparison checks
        // the link and not only the text.
        assertEquals(first.msgID, reply.quoteInfo!!.msgID)
        assertEquals(a, reply.from!!.userID)
    }

    @Test
    fun historyPagesBothWaysAndLocatesAMessage() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        (1..6).forEach { sendText("c2c_$b", "m$it") }

        loginAs(b)
        // With pageCount 2 only the two newest of the six messages load, oldest first, so m5 and
        // m6.
        val store = loadHistory("c2c_$a", MessageLoadOption(pageCount = 2))
        assertEquals(listOf("m5", "m6"), store.state.messageList.value.map { it.text })
        assertTrue(store.state.hasOlderMessages.value)
        // Loading older prepends the previous page of two, which gives m3, m4, m5, m6.
        ok("older") { store.loadOlderMessages(it) }
        assertEquals(listOf("m3", "m4", "m5", "m6"), store.state.messageList.value.map { it.text })

        val m3 = store.state.messageList.value.first()
        // A BOTH load centred on m3 with pageCount 1 reaches at most one message on each side, so
        // m1, two places before m3, stays out while later messages remain unloaded.
        val located = loadHistory("c2c_$a", MessageLoadOption(direction = MessageLoadDirection.BOTH, pageCount = 1, cursor = m3))
        assertTrue(located.state.messageList.value.any { it.msgID == m3.msgID })
        assertTrue(located.state.hasNewerMessages.value)
        ok("newer") { located.loadNewerMessages(it) }
        assertTrue(located.state.messageList.value.any { it.text == "m4" })
        assertFalse(located.state.messageList.value.any { it.text == "m1" })
    }

    @Test
    fun aMessagePassedThroughAnIntentOpensTheHistoryAroundIt() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        (1..5).forEach { sendText("c2c_$b", "n$it") }
        // The target is found from a's side of the chat, the same store type the receiver will
        // reopen with.
        val target = loadHistory("c2c_$b").state.messageList.value.first { it.text == "n2" }

        val intent = android.content.Intent().putExtra("locate", target)
        val parcel = android.os.Parcel.obtain()
        // Writing the intent to a Parcel and reading it back mimics handing the message to another
        // component, so MessageInfo must survive its Parcelable round trip.
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val received = android.content.Intent.CREATOR.createFromParcel(parcel)
            .getParcelableExtra("locate", MessageInfo::class.java)!!
        parcel.recycle()
        assertEquals(target.msgID, received.msgID)
        // The SDK message object does not cross the parcel; only the MessageInfo fields do.
        assertEquals(null, received.rawMessage)

        // Without the SDK object the store pages from the message's sequence, the message included.
        val located = loadHistory("c2c_$b", MessageLoadOption(direction = MessageLoadDirection.BOTH, pageCount = 2, cursor = received))
        // Each direction's page of two counts the message itself: older gives n1, n2, newer gives
        // n2, n3, and merging yields n1, n2, n3.
        assertEquals(listOf("n1", "n2", "n3"), located.state.messageList.value.map { it.text })
    }

    @Test
    fun aSentMessageJoinsTheOpenList() {
        val a = uniqueUser("a")
        val b = uniqueUser("b")
        loginAs(b)
        loginAs(a)
        val store = loadHistory("c2c_$b")
        sendText("c2c_$b", "live")
        // The store is loaded before the send, so the message can only appear through the store's
        // live updates; idleUntil keeps idling until the predicate holds.
        idleUntil("sent message in list") { store.state.messageList.value.any { it.text == "live" } }
    }
}
