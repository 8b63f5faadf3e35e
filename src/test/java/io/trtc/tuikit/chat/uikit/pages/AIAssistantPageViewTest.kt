/*
 * Tests the AI assistant page through AIAssistantExampleHost, logged in as a fresh user before
 * each test. Each test builds a host with one or two agents and optional handoff settings. It then
 * uses waitFor to advance the main looper until the page's message list, read through shown,
 * reaches the expected state. Agent loading, sends and robot replies all arrive after a delay, so
 * every check after an action is a poll, not an immediate assert.
 */
package io.trtc.tuikit.chat.uikit.pages

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType
import io.trtc.tuikit.atomicxcore.api.call.CallStore
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore
import io.trtc.tuikit.atomicxcore.api.message.MessageListStore
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.StreamMessagePayload
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.atomicxcore.loginAs
import io.trtc.tuikit.atomicxcore.ok
import io.trtc.tuikit.atomicxcore.uniqueUser
import io.trtc.tuikit.chat.uikit.R
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantHandoffStatus
import io.trtc.tuikit.chat.uikit.components.aiassistant.AIAssistantHandoffStatusLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AIAssistantPageViewTest {
    /**
     * JUnit builds a new instance for each test, so each test logs in as a different value from
     * uniqueUser.
     */
    private val me = uniqueUser("me")

    @Before
    fun login() = loginAs(me)

    /** Runs the main looper, clock included (the robot answers after a delay), until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // 200 rounds of 50 ms move the looper clock up to 10 s of simulated time. The 5 ms real
        // sleep lets real time pass for work that the looper does not drive.
        repeat(200) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        // done is checked once more after the last round, so a state reached during round 200
        // still passes.
        if (!done()) fail("timed out waiting for $what")
    }

    /** The rows the page's message list shows (none until the page has bound an agent). */
    private fun shown(host: AIAssistantExampleHost): List<MessageInfo> =
        if (host.page.chatPageView.visibility != View.VISIBLE) emptyList()
        else host.page.chatPageView.messageListView.adapter.currentList

    /**
     * Stream and custom payloads map to null, so they never match a text comparison.
     */
    private fun textOf(m: MessageInfo) = (m.messagePayload as? TextMessagePayload)?.text

    private fun title(host: AIAssistantExampleHost) =
        host.page.findViewById<TextView>(io.trtc.tuikit.chat.uikit.R.id.uikit_ai_title).text.toString()

    /**
     * The host is built without a handoff status loader, and with that the call button is gone and
     * canStartVoiceCall is false.
     */
    @Test
    fun showsTheAgentsWelcomeWhenItsHistoryIsEmptyAndHidesTheVoiceCallButton() {
        val agent = AIAssistantExampleHost.agent("helper", "Hello, how can I help?")
        val host = AIAssistantExampleHost(listOf(agent))
        waitFor("welcome row") { shown(host).any { textOf(it) == "Hello, how can I help?" } }
        // single() proves that the welcome is the only row when the agent's history is empty.
        val welcome = shown(host).single()
        assertEquals(agent.imUserId, welcome.sender?.userID)
        // The title shows the fifth constructor argument from the agent factory, here "helper
        // bot".
        assertEquals("helper bot", title(host))
        assertEquals(View.GONE, host.page.findViewById<View>(io.trtc.tuikit.chat.uikit.R.id.uikit_ai_call_button).visibility)
        assertFalse(host.page.canStartVoiceCall())
    }

    @Test
    fun switchesToTheAgentPickedFromTheTitleMenu() {
        val first = AIAssistantExampleHost.agent("sales", "Sales here")
        val second = AIAssistantExampleHost.agent("support", "Support here")
        val host = AIAssistantExampleHost(listOf(first, second))
        waitFor("first welcome") { shown(host).any { textOf(it) == "Sales here" } }
        host.page.findViewById<View>(io.trtc.tuikit.chat.uikit.R.id.uikit_ai_title_row).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu items list the agents in the order given, so index 1 is the "support" agent.
        assertEquals(listOf("sales bot", "support bot"), (0 until menu.menu.size()).map { menu.menu.getItem(it).title.toString() })
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        waitFor("second welcome") { shown(host).any { textOf(it) == "Support here" } }
        assertEquals("support bot", title(host))
        // The sales welcome must be gone, so switching replaces the list rather than appending to
        // it.
        assertTrue(shown(host).none { textOf(it) == "Sales here" })
    }

    @Test
    fun quickQuestionChipAndTransferSendTheirTextsToTheAgent() {
        val agent = AIAssistantExampleHost.agent("helper", "Hi")
        val host = AIAssistantExampleHost(listOf(agent))
        waitFor("welcome") { shown(host).isNotEmpty() }
        // The chips are reached through the parent of the one tagged chip. The transfer chip comes
        // first and the host's default quick question second.
        val chips = host.page.chatPageView.findViewWithTag<View>("uikit_ai_quick_question").parent as ViewGroup
        val texts = (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf(host.page.context.getString(R.string.uikit_ai_transfer_to_human), "What can you do?"), texts)
        chips.getChildAt(1).performClick()
        chips.getChildAt(0).performClick()
        // Only the sender and the presence of both texts are checked, not the order in which they
        // arrive.
        waitFor("both texts sent") {
            val mine = shown(host).filter { it.sender?.userID == me }.map { textOf(it) }
            "What can you do?" in mine && "\u8f6c\u4eba\u5de5" in mine
        }
    }

    @Test
    fun aTypedQuestionIsAnsweredByTheRobotsStreamedReply() {
        val agent = AIAssistantExampleHost.agent("helper", "Hi")
        val host = AIAssistantExampleHost(listOf(agent))
        waitFor("welcome") { shown(host).isNotEmpty() }
        val input = host.page.chatPageView.messageInputView
        input.editText.setText("tell me a story")
        input.sendButton.performClick()
        // The reply counts only once its stream is marked ended and its markdown equals the typed
        // prompt.
        waitFor("streamed reply ended") {
            shown(host).any { m ->
                val stream = m.messagePayload as? StreamMessagePayload
                m.sender?.userID == agent.imUserId && stream?.isStreamEnded == true && stream.markdown == "tell me a story"
            }
        }
    }

    @Test
    fun voiceSessionMarkersAreHiddenAndDoNotCountAsHistory() {
        val agent = AIAssistantExampleHost.agent("helper", "Welcome back")
        // The custom marker is stored in the agent's conversation before the page exists, so the
        // page finds it as history on load.
        ok("marker") {
            MessageInputStore.create(agent.conversationID).sendMessage(
                SendMessagePayload.CustomSendMessagePayload(data = """{"action":"enterVoiceCall"}""", description = "voice call session"),
                null,
                it,
            )
        }
        val host = AIAssistantExampleHost(listOf(agent))
        waitFor("welcome") { shown(host).any { textOf(it) == "Welcome back" } }
        val store = MessageListStore.create(agent.conversationID)
        ok("load") { store.loadMessages(null, it) }
        // A fresh store confirms the marker is stored. Showing one row means the marker is hidden
        // and the welcome still appears as for empty history.
        assertTrue(store.state.messageList.value.any { (it.messagePayload as? CustomMessagePayload)?.description == "voice call session" })
        assertEquals(1, shown(host).size)
    }

    @Test
    fun aCallableSeatIsCalledThroughTheCallKitAndAWaitingOneToasts() {
        val agent = AIAssistantExampleHost.agent("helper", "Hi")
        // The seat ID has surrounding spaces, yet the call must go to "seat-7". status is a var
        // that the loader lambda reads on each call, so reassigning it later changes what the next
        // startVoiceCall sees.
        var status = AIAssistantHandoffStatus(callable = true, state = "assigned", seatImUserId = " seat-7 ")
        val host = AIAssistantExampleHost(listOf(agent), AIAssistantHandoffStatusLoader { it(status) })
        waitFor("welcome") { shown(host).isNotEmpty() }
        // The host app has the call kit set up.
        TUICallKit.createInstance(host.activity)
        host.page.startVoiceCall()
        val call = { CallStore.shared.observerState.activeCall.value }
        waitFor("call to the seat") { call().calledIdList.toList() == listOf("seat-7") }
        assertEquals(CallMediaType.Audio, call().mediaType)
        // The call is hung up and the test waits for an empty callId, so the queued case starts
        // with no active call.
        CallStore.shared.hangup(null)
        waitFor("call ended") { call().callId.isEmpty() }

        status = AIAssistantHandoffStatus(callable = false, state = "queued")
        host.page.startVoiceCall()
        waitFor("waiting toast") { ShadowToast.getTextOfLatestToast() == host.page.context.getString(R.string.uikit_ai_call_handoff_waiting) }
        // An empty callId shows that the queued, non-callable status placed no call and only
        // showed a toast.
        assertEquals("", call().callId)
    }
}
