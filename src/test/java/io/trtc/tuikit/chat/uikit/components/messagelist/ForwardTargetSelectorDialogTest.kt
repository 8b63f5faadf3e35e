/*
 * Opens the forward-target dialog for a user with two conversations, picks one and checks that the
 * callback gets a single list holding just that conversation's ID.
 */
package io.trtc.tuikit.chat.uikit.components.messagelist

import io.trtc.tuikit.chat.uikit.components.Lists
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.forward.ForwardTargetSelectorDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwardTargetSelectorDialogTest {
    @Test
    fun returnsThePickedConversations() {
        // fw_bob and fw_carol each message fw_alice, so she has two conversations to choose from.
        Lists.login("fw_bob")
        Lists.sendText("fw_alice", "hi")
        Lists.login("fw_carol")
        Lists.sendText("fw_alice", "yo")
        Lists.login("fw_alice")
        val picked = mutableListOf<List<String>>()

        ForwardTargetSelectorDialog(Lists.activity(), { picked += it }).show()
        Lists.idle()
        Lists.pick("fw_carol")
        Lists.confirm()

        assertEquals(listOf(listOf("c2c_fw_carol")), picked)
    }
}
