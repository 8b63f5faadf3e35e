package io.trtc.tuikit.atomicxcore.api.login

/** Login status as the engine reports it: 0 not logged in, 1 logged in, 2 logged out. */
enum class LoginStatus(val value: Int) {
    UNLOGIN(0),
    LOGINED(1),
    LOGOUT(2)
}
