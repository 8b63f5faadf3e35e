package io.trtc.tuikit.atomicxcore

import android.os.Looper
import io.trtc.tuikit.atomicxcore.api.CompletionHandler
import io.trtc.tuikit.atomicxcore.api.login.LoginStatus
import io.trtc.tuikit.atomicxcore.api.login.LoginStore
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (the stand-ins and the stores answer there). */
fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Result of one CompletionHandler call: null while pending, "" on success, "code desc" on failure. */
fun call(what: String, start: (CompletionHandler) -> Unit): String {
    var result: String? = null
    start(object : CompletionHandler {
        override fun onSuccess() { result = "" }
        override fun onFailure(code: Int, desc: String) { result = "$code $desc" }
    })
    idleUntil(what) { result != null }
    return result!!
}

fun ok(what: String, start: (CompletionHandler) -> Unit) = assertEquals(what, "", call(what, start))

/** Logs [userID] in through LoginStore as the app does, after logging out whoever is logged in. */
fun loginAs(userID: String) {
    if (LoginStore.shared.loginState.loginStatus.value == LoginStatus.LOGINED) ok("logout") { LoginStore.shared.logout(it) }
    ok("login $userID") { LoginStore.shared.login(RuntimeEnvironment.getApplication(), 1400000001, userID, "sig-$userID", it) }
    idleUntil("LOGINED") {
        LoginStore.shared.loginState.loginStatus.value == LoginStatus.LOGINED &&
            LoginStore.shared.loginState.loginUserInfo.value?.userID == userID
    }
}

/** A user ID no other test uses, so the shared in-memory IM service keeps tests apart. */
fun uniqueUser(name: String) = "$name-${System.nanoTime()}"
