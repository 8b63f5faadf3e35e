/*
 * Checks registration when the test backend has SMS codes switched on: sending a code needs a
 * phone number, a sent code shows up in the log with that phone, and registering without a code is
 * refused. The server.sms flag is shared backend state, so it is switched off again after each
 * test.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Registration with SMS codes, when the backend enables them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsCodeTest extends AppTest {
    @After
    public void smsOff() {
        server.sms = false;
    }

    @Test
    public void codeIsSentToThePhoneAndRequiredToRegister() {
        server.sms = true;
        start();
        tap("注册账号");
        await("发送验证码");
        tap("发送验证码");
        await("请先输入手机号");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_phone, "13900000401");
        tap("发送验证码");
        awaitToast("验证码已发送");
        // The send is observed only through a log line that names the phone number.
        assertTrue(log.toString(), log.stream().anyMatch(line -> line.contains("13900000401")));
        typePassword("secret1");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_nickname, "小吴");
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_invite, "START1");
        tap("完成注册");
        await("请输入短信验证码");
    }
}
