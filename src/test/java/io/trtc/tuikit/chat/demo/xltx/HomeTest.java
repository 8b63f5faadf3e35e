package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import io.trtc.tuikit.chat.uikit.components.search.ui.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The home tabs after a restored login: search, contacts, friend search, profile, update check, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeTest extends AppTest {
    private static final String PLUS = new String(Character.toChars(0xf537));

    @Test
    public void searchEntryOpensTheSearchPage() throws Exception {
        stored("13900000201", "小林");
        start();
        await("搜索聊天、联系人");
        tap("搜索聊天、联系人");
        assertTrue(contains(activity.getWindow().getDecorView(), SearchView.class));
    }

    @Test
    public void contactsTabListsTheBroadcastRow() throws Exception {
        stored("13900000202", "小王");
        start();
        await("通讯录");
        tap("通讯录");
        await("群发助手");
    }

    @Test
    public void friendFoundByPhoneGetsTheRequest() throws Exception {
        member("13900000203", "小陈");
        stored("13900000204", "小杨");
        start();
        await("通讯录");
        tap("通讯录");
        tap(PLUS);
        tap("搜索手机号添加好友");
        typeFirst("13900000203");
        tap("搜索");
        await("小陈 · 139****0203");
        tap("小陈 · 139****0203");
        tap("发送");
        awaitToast("好友申请已发送");
    }

    @Test
    public void profileShowsTheNameCopiesTheIdAndShowsTheInviteCode() throws Exception {
        BusinessApi.Session me = stored("13900000205", "小赵");
        String code = api.get(me, "/api/v1/me/invite").getString("inviteCode");
        start();
        await("我的");
        tap("我的");
        await("小赵");
        tap("ID " + me.regId);
        awaitToast("已复制账号 ID");
        tap("邀请好友");
        await(code);
    }

    @Test
    public void updateCheckWithNoReleaseSaysLatest() throws Exception {
        stored("13900000206", "小孙");
        start();
        await("我的");
        tap("我的");
        tap("软件更新");
        awaitToast("已是最新版本");
    }

    @Test
    public void logoutReturnsToTheSignInForm() throws Exception {
        stored("13900000207", "小周");
        start();
        await("我的");
        tap("我的");
        tap("退出登录");
        tap("退出");
        // The application sends the task back to a fresh MainActivity, which shows the form.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            settle();
            next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await("欢迎回来");
        assertNull(((ClientApplication) activity.getApplication()).session);
        for (int i = 0; i < 100 && api.loadSession() != null; i++) settle();
        assertNull(api.loadSession());
    }

    private static boolean contains(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }
}
