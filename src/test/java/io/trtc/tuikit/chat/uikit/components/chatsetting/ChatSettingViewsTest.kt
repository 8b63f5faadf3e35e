/*
 * Drives the one-to-one and group settings views inside a Robolectric activity against the IM
 * manager. Two users log in in turn, so each has a nickname and the relations the page reads
 * before the view is built. Every IM call is followed by idling the main looper, because results
 * and view updates arrive as posted tasks. Each test passes lambdas that count host callbacks. It
 * attaches the view, then checks the widgets and the IM state after confirming the page's dialogs.
 */
package io.trtc.tuikit.chat.uikit.components.chatsetting

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo
import com.tencent.imsdk.v2.V2TIMFriendAddApplication
import com.tencent.imsdk.v2.V2TIMFriendInfo
import com.tencent.imsdk.v2.V2TIMFriendOperationResult
import com.tencent.imsdk.v2.V2TIMGroupInfo
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMUserFullInfo
import com.tencent.imsdk.v2.V2TIMValueCallback
import io.trtc.tuikit.atomicxcore.api.group.GroupMember
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.C2CChatSettingConfig
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.GroupChatSettingConfig
import io.trtc.tuikit.chat.uikit.components.chatsetting.ui.C2CChatSettingView
import io.trtc.tuikit.chat.uikit.components.chatsetting.ui.GroupChatSettingView
import io.trtc.tuikit.chat.uikit.components.chatsetting.ui.SettingRowNavigate
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The settings pages as ChatActivity sets them up, on the IM stand-in with a second user.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSettingViewsTest {
    /**
     * Runs every task queued on the main looper. IM callbacks and view refreshes in these tests
     * land only after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Calls initSDK before every login, so the same helper serves the first user and each later
     * one. The nickname is set after login so that it belongs to the user just logged in.
     */
    private fun login(userID: String, nickname: String) {
        V2TIMManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), 1, null)
        V2TIMManager.loginForEngine(userID)
        idle()
        // The cast gives the null callback argument the V2TIMCallback type.
        V2TIMManager.getInstance().setSelfInfo(V2TIMUserFullInfo().apply { setNickname(nickname) }, null as V2TIMCallback?)
        idle()
    }

    /**
     * Sends a request from whoever is logged in now. The one-to-one test calls this from both
     * users so that each lists the other.
     */
    private fun addFriend(userID: String) {
        V2TIMManager.getFriendshipManager().addFriend(V2TIMFriendAddApplication(userID), null as V2TIMValueCallback<V2TIMFriendOperationResult>?)
        idle()
    }

    /**
     * Returns the friend IDs of the user logged in now. The callback fills ids only during idle(),
     * so an error, or no answer at all, gives an empty list.
     */
    private fun friendsOf(): List<String> {
        var ids = emptyList<String>()
        V2TIMManager.getFriendshipManager().getFriendList(object : V2TIMValueCallback<List<V2TIMFriendInfo>> {
            override fun onSuccess(t: List<V2TIMFriendInfo>?) { ids = t.orEmpty().map { it.userID } }
            override fun onError(code: Int, desc: String?) {}
        })
        idle()
        return ids
    }

    /**
     * Clicks the positive button of the most recent dialog. The cast throws if that dialog is not
     * an AlertDialog.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun c2cPageShowsThePeerHandsCallsToTheHostBlocksAndDeletesTheFriend() {
        // Bob logs in first so his nickname is stored. Alice logs in last and stays current, so
        // the page shows Bob as the peer.
        login("c2c_bob", "Bob")
        addFriend("c2c_alice")
        login("c2c_alice", "Alice")
        addFriend("c2c_bob")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var voiceCalls = 0
        var deleted = 0
        val config = C2CChatSettingConfig()
        // With video calls off, the button row is expected to hold two buttons, and the one at
        // index 1 raises the voice-call callback.
        config.showVideoCall = false
        val view = C2CChatSettingView(activity)
        // The second argument counts voice calls and the fifth counts deletions. The first is a
        // no-op and the fourth is null.
        view.setup("c2c_bob", {}, { voiceCalls++ }, null, { deleted++ }, config)
        activity.setContentView(view)
        idle()

        assertEquals("Bob", view.nicknameTextView.text.toString())
        assertTrue(view.idTextView.text.toString().endsWith("c2c_bob"))
        // Bob never set a signature, so its text view is expected to be hidden.
        assertEquals(View.GONE, view.signatureTextView.visibility)
        assertEquals(2, view.buttonRow.childCount)
        view.buttonRow.getChildAt(1).performClick()
        assertEquals(1, voiceCalls)

        // The switch itself is clicked and the looper idled, so the blacklist request completes
        // before the checked state is read.
        view.blacklistRow.switchView.performClick()
        idle()
        assertTrue(view.blacklistRow.isChecked())

        // Deleting asks for confirmation first. Only after the positive button does the host
        // callback fire and Bob leave the friend list.
        view.deleteFriendButton.performClick()
        confirmLatestDialog()
        assertEquals(1, deleted)
        // Alice is still logged in, so this reads her list.
        assertFalse("c2c_bob" in friendsOf())
    }

    @Test
    fun groupPageListsMembersHandsATapToTheHostAndDismissesForTheOwner() {
        // Alice logs in last and creates the group, so she is the owner and Bob is the one other
        // member. That gives the two member rows checked below.
        login("grp_bob", "Bob")
        login("grp_alice", "Alice")
        var groupID = ""
        // As the owner of a Public group, Alice is expected to see the share-card and join-method
        // rows and a dismiss button instead of quit.
        val info = V2TIMGroupInfo().apply { setGroupType("Public"); setGroupName("Hikers") }
        val bob = V2TIMCreateGroupMemberInfo().apply { setUserID("grp_bob") }
        V2TIMManager.getGroupManager().createGroup(info, listOf(bob), object : V2TIMValueCallback<String> {
            // This callback runs during idle(). On error, groupID stays empty and the view is set
            // up with it.
            override fun onSuccess(t: String?) { groupID = t!! }
            override fun onError(code: Int, desc: String?) {}
        })
        idle()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val tapped = mutableListOf<GroupMember>()
        var exited = 0
        val view = GroupChatSettingView(activity)
        view.onShareGroupCard = {}
        view.setup(groupID, { tapped += it }, { exited++ }, GroupChatSettingConfig())
        activity.setContentView(view)
        idle()

        assertEquals("Hikers", view.nameRow.valueView.text.toString())
        assertEquals(2, view.memberContainer.childCount)
        assertEquals(View.VISIBLE, view.shareCardRow.visibility)
        assertEquals(View.VISIBLE, view.joinMethodRow.visibility)
        assertEquals(View.GONE, view.quitButton.visibility)
        // Rows are matched by title text, because the order of the two members is not asserted.
        val bobRow = (0 until view.memberContainer.childCount).map { view.memberContainer.getChildAt(it) as SettingRowNavigate }
            .first { it.titleView.text.toString() == "Bob" }
        bobRow.performClick()
        assertEquals(listOf("grp_bob"), tapped.map { it.userID })

        // Dismissing needs the confirmation dialog. The exit callback counts only after its
        // positive button.
        view.dismissButton.performClick()
        confirmLatestDialog()
        assertEquals(1, exited)
    }
}
