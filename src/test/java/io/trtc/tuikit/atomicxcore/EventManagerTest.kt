/*
 * Checks that EventManager passes LoginStore state changes to the host callback, as an event name
 * plus JSON, only while the matching key is registered. The ChatStoreManager given here answers
 * false to both add and remove, so the test relies on nothing from that manager. It logs in to
 * produce events, removes the keys, then logs out and expects no further events.
 */
package io.trtc.tuikit.atomicxcore

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.ChatStoreManager
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.EventManager
import io.trtc.tuikit.atomicxcore.hybridapi.bridge.HybridListenerKey
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventManagerTest {

    @Test
    fun hostHearsLoginStateUntilItRemovesTheKey() {
        val received = mutableListOf<Pair<String, String>>()
        val host = EventManager(object : ChatStoreManager {
            override fun addListenerForChatStore(key: HybridListenerKey) = false
            override fun removeListenerForChatStore(key: HybridListenerKey) = false
        }) { event, json -> received.add(event to json) }
        val status = HybridListenerKey("LoginStore", "loginStatus")
        val user = HybridListenerKey("LoginStore", "loginUserInfo")
        host.addListener(status)
        host.addListener(user)

        val alice = uniqueUser("alice")
        loginAs(alice)
        // The status arrives as a quoted JSON string. The user info must be a JSON object whose
        // userID field is the new user.
        idleUntil("login events") { "loginStatus" to "\"LOGINED\"" in received && received.any { it.first == "loginUserInfo" && "\"userID\":\"$alice\"" in it.second } }

        host.removeListener(status)
        host.removeListener(user)
        // The count is taken after both keys are removed. The logout below changes both status and
        // user info, yet must add nothing.
        val heard = received.size
        ok("logout") { LoginStore.shared.logout(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(heard, received.size)
    }
}
