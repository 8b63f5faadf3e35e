/*
 * Checks LoginStore's login, profile update and logout, and that login fails without a user
 * signature. The first test compares LoginStore's state with the login user reported by
 * V2TIMManager. It watches loginUserInfo with a coroutine collector to show that observers, not
 * only value readers, receive the new nickname.
 */
package io.trtc.tuikit.atomicxcore

import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import io.trtc.tuikit.atomicxcore.api.login.UserProfile
import com.tencent.imsdk.v2.V2TIMManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginStoreTest {

    @Test
    fun loginSetsProfileThenSelfInfoAndLogoutAreObserved() {
        val alice = uniqueUser("alice")
        loginAs(alice)
        // Comparing with V2TIMManager shows that the underlying SDK session, not only LoginStore
        // state, belongs to the new user.
        assertEquals(alice, V2TIMManager.getInstance().loginUser)
        assertEquals(1400000001, LoginStore.shared.sdkAppID)

        val seen = mutableListOf<String?>()
        // Dispatchers.Main.immediate runs the collector on the main looper that idleUntil turns.
        // Every emission is recorded, null nicknames included.
        val watch = CoroutineScope(Dispatchers.Main.immediate).launch {
            LoginStore.shared.loginState.loginUserInfo.collect { seen += it?.nickname }
        }
        ok("setSelfInfo") { LoginStore.shared.setSelfInfo(UserProfile(userID = alice, nickname = "Alice"), it) }
        idleUntil("nickname") { LoginStore.shared.loginState.loginUserInfo.value?.nickname == "Alice" }
        // Observers of the profile hear the change too.
        idleUntil("observed nickname") { "Alice" in seen }
        // Cancelled before logout, so the null profile that follows is not collected.
        watch.cancel()

        ok("logout") { LoginStore.shared.logout(it) }
        // Checked right after logout completes, with no wait, so the state must already be UNLOGIN
        // with no user info.
        assertEquals(LoginStatus.UNLOGIN, LoginStore.shared.loginState.loginStatus.value)
        assertNull(LoginStore.shared.loginState.loginUserInfo.value)
    }

    @Test
    fun loginWithoutUserSigFails() {
        // call returns the failure text instead of asserting success. A non-empty result means
        // onFailure was reached.
        val failure = call("login") { LoginStore.shared.login(org.robolectric.RuntimeEnvironment.getApplication(), 1400000001, uniqueUser("bob"), "", it) }
        org.junit.Assert.assertTrue(failure, failure.isNotEmpty())
    }
}
