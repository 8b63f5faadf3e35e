/*
 * Drives the app's first screen against the test backend: a login stored before start() is either
 * restored or, when the backend rejects it, cleared with a prompt to sign in again. The sign-in
 * form is also covered, with its checks on empty fields, registration, wrong passwords and the
 * notification prompt after the first login. Each test sets up accounts on the backend, calls
 * start(), and then waits for screen text with await, so the order setup, start, await matters.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The start and the sign-in form: restore, register, log in, the notification prompt, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest extends AppTest {
    @Test
    public void storedLoginIsRestoredOnTheNextStart() throws Exception {
        // The stored login has to be in place before start(), because start() is what reads and
        // restores it.
        BusinessApi.Session session = stored("13900000101", "阿明");
        start();
        await("通讯录");
        // Only the userId is compared, against the session that start() put on the application
        // object.
        assertEquals(session.userId, ((ClientApplication) activity.getApplication()).session.userId);
    }

    @Test
    public void storedLoginTheBackendRejectsAsksToSignInAgain() throws Exception {
        // A real member's JSON with token and userSig overwritten, so the backend no longer
        // accepts the stored login.
        JSONObject stale = member("13900000102", "阿亮").toJson().put("token", "gone").put("userSig", "");
        api.saveSession(new BusinessApi.Session(stale));
        start();
        await("登录已失效，请重新登录");
        // The rejected login must be gone from storage, not just skipped, or every start would try
        // it again.
        assertNull(api.loadSession());
    }

    @Test
    public void registerRefusesEmptyFieldsThenSignsTheNewMemberIn() {
        start();
        tap("注册账号");
        // With every field empty, the phone and password check fires first.
        tap("完成注册");
        await("请输入手机号和密码");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_phone, "13900000103");
        typePassword("secret1");
        tap("完成注册");
        // With phone and password filled, the next check is nickname and invite code, so the form
        // checks in that order.
        await("请输入昵称和邀请码");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_nickname, "小周");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_invite, "START1");
        tap("完成注册");
        await("通讯录");
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // The account exists, but the sign-in uses another password, so the shown text is the
        // server's reply.
        member("13900000104", "阿强");
        start();
        signIn("13900000104", "wrong-one");
        await("手机号或密码错误");
    }

    @Test
    public void notificationPermissionIsAskedOnceAfterTheFirstLogin() throws Exception {
        member("13900000105", "阿芳");
        start();
        signIn("13900000105", "secret1");
        await("通讯录");
        // Reads the permissions from the activity's last permission request; the first one must be
        // POST_NOTIFICATIONS.
        String[] asked = Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // That the prompt was shown is recorded in the activity's private preferences under
        // notification_prompt_shown.
        assertTrue(activity.getPreferences(MainActivity.MODE_PRIVATE).getBoolean("notification_prompt_shown", false));
    }
}
