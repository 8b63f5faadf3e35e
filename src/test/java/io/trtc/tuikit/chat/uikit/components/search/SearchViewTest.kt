/*
 * Drives a search view end to end under Robolectric. Two users befriend each other and one sends a
 * text, then the search runs as the other user. Of the five callbacks passed to setup, the test
 * records only the first (friend userIDs) and the fourth (messages). Each search round types a
 * query, clicks the row labelled 搜索, idles and lays out the view, and only then taps a result row.
 */
package io.trtc.tuikit.chat.uikit.components.search

import android.widget.EditText
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo
import io.trtc.tuikit.atomicxcore.api.message.TextMessagePayload
import io.trtc.tuikit.chat.uikit.components.Lists
import io.trtc.tuikit.chat.uikit.components.search.ui.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchViewTest {
    @Test
    fun handsOnAFriendHitAndAMessageHit() {
        // sv_bob befriends sv_alice and sends her the text. Then sv_alice logs in and befriends
        // sv_bob, so every later search runs as sv_alice.
        Lists.login("sv_bob")
        ContactStore.shared.addFriend("sv_alice", null, null, null)
        Lists.idle()
        Lists.sendText("sv_alice", "lunch tomorrow?")
        Lists.login("sv_alice")
        ContactStore.shared.addFriend("sv_bob", null, null, null)
        Lists.idle()
        val activity = Lists.activity()
        val friends = mutableListOf<String>()
        val messages = mutableListOf<MessageInfo>()
        val view = SearchView(activity)
        // The second, third and fifth callbacks do nothing, so the asserts below see only friend
        // and message hits.
        view.setup({ friends += it.userID }, {}, {}, { messages += it }, {})
        Lists.show(activity, view)
        val input = Lists.first(view, EditText::class.java)!!

        input.setText("lunch")
        Lists.row(view, "搜索").performClick()
        Lists.idle()
        Lists.layout(view)
        Lists.row(view, "lunch tomorrow?").performClick()
        // single() also fails if the message hit reached the callback more than once.
        assertEquals("lunch tomorrow?", (messages.single().messagePayload as TextMessagePayload).text)

        input.setText("sv_bob")
        Lists.row(view, "搜索").performClick()
        Lists.idle()
        Lists.layout(view)
        // A search for the friend's ID must list 联系人 among the view's texts before the friend row
        // is tapped.
        assertTrue(Lists.texts(view).contains("联系人"))
        Lists.row(view, "sv_bob").performClick()
        // Comparing the whole list also fails if the earlier message click had reported a friend.
        assertEquals(listOf("sv_bob"), friends)
    }
}
