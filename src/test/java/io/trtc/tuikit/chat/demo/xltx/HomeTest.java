/*
 * Drives the home tabs through the ScreenTest helpers: accounts, friendships and groups are set up
 * through the backend and IM first, then each test taps visible labels and waits for texts, toasts
 * or started activities. Activities started by the screen are read from Robolectric shadows and
 * polled with settle, since they appear only after queued work runs. The update test points the
 * server's updates field at a temp release file and clears it again in finally.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.Request;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMManager;

import io.trtc.tuikit.chat.uikit.components.search.ui.SearchView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/** The home tabs after a restored login: search, the "+" sheets, contacts, friend search, profile, update check, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeTest extends ScreenTest {
    /**
     * The one character that the tests tap to open the "+" sheet on the messages and contacts
     * tabs.
     */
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
        // The result row masks the middle four digits of the number: 13900000203 shows as
        // 139****0203 after the name.
        await("小陈 · 139****0203");
        tap("小陈 · 139****0203");
        tap("发送");
        awaitToast("好友申请已发送");
    }

    @Test
    public void profileShowsTheNameCopiesTheIdAndShowsTheInviteCode() throws Exception {
        BusinessApi.Session me = stored("13900000205", "小赵");
        // The invite code is fetched from the backend before the screen starts, so the page must
        // show this same value.
        String code = api.get(me, "/api/v1/me/invite").getString("inviteCode");
        start();
        await("我的");
        tap("我的");
        await("小赵");
        // The profile shows the account ID after the prefix "ID "; tapping it copies the ID.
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

    /** The ChatActivity that the home screen started last; returns its conversation ID. */
    private String chatOpened() {
        Intent next = null;
        // Polls up to 100 settle rounds, since the chat is started only after queued work has run.
        for (int i = 0; i < 100 && next == null; i++) {
            settle();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("conversationID");
    }

    @Test
    public void plusOnMessagesStartsAChatAndCreatesAGroupWithAFriend() throws Exception {
        BusinessApi.Session friend = member("13900000208", "小吴");
        BusinessApi.Session me = member("13900000209", "小郑");
        befriend(me.userId, friend.userId);
        signedIn(me);
        tap(PLUS);
        tap("发起会话");
        await("小吴");
        tap("小吴");
        tap("确定");
        // A one-to-one chat opens under the c2c_ prefix followed by the friend's user ID.
        assertEquals("c2c_" + friend.userId, chatOpened());
        tap(PLUS);
        tap("创建群聊");
        await("小吴");
        tap("小吴");
        tap("确定");
        // The group dialog is confirmed with the platform OK label before the group chat opens.
        tap(activity.getString(android.R.string.ok));
        assertTrue(chatOpened().startsWith("group_"));
    }

    @Test
    public void plusOnContactsAddsAFriendAndAsksToJoinAGroupById() throws Exception {
        BusinessApi.Session owner = member("13900000210", "小王");
        im(owner.userId);
        // group returns the ID that the contacts sheet later asks to join.
        String group = group("Public", "读书会");
        signedIn("13900000211", "小冯");
        tap("通讯录");
        tap(PLUS);
        tap("添加好友");
        typeFirst(owner.userId);
        tap(activity.getString(android.R.string.ok));
        await("✓ 已发送好友申请");
        tap(PLUS);
        tap("添加群聊");
        typeFirst(group);
        tap(activity.getString(android.R.string.ok));
        await("✓ 已申请加入群聊");
    }

    @Test
    public void friendRequestFromAnotherMemberShowsOnTheContactsTab() throws Exception {
        BusinessApi.Session peer = member("13900000212", "小褚");
        BusinessApi.Session me = member("13900000213", "小卫");
        im(peer.userId);
        // The peer's friend request goes through the IM friendship manager with no callback,
        // before my own sign-in, so the contacts tab label must count it as one unread request.
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication(me.userId), null);
        signedIn(me);
        await("通讯录，1 条未读好友申请");
    }

    @Test
    public void profileRenamesAndChangesTheAvatar() throws Exception {
        signedIn("13900000214", "小蒋");
        tap("我的");
        await("小蒋");
        tap("小蒋");
        tap("改昵称");
        typeFirst("蒋二");
        tap("保存");
        await("昵称已保存");
        await("蒋二");
        tap("蒋二");
        tap("换头像");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Answers the picker with a PNG so the avatar upload runs.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png("face.png")));
        await("头像已保存");
        // Glide loads the stand-in's https URL into the card's image, trusting it by default.
        ImageView face = (ImageView) view("我的头像");
        // Up to 300 settle rounds for Glide to finish the avatar request.
        for (int i = 0; i < 300 && !loaded(face); i++) settle();
        assertTrue(loaded(face));
    }

    private static boolean loaded(ImageView view) {
        // Glide keeps its current request in the view tag under this ID; the image counts as
        // loaded once that request is complete.
        Object load = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return load instanceof Request && ((Request) load).isComplete();
    }

    @Test
    public void updateCheckWithAReleaseOffersItAndDownloadsItsPackage() throws Exception {
        signedIn("13900000215", "小沈");
        File data = new File(Files.createTempDirectory("updates").toFile(), "releases.json");
        byte[] apk = "no archive of this app".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data.getParentFile(), "app.apk").toPath(), apk);
        // A hash that differs from the package's makes the first download fail its check.
        release(data, "0".repeat(64));
        server.updates = data;
        try {
            tap("我的");
            tap("软件更新");
            await("发现新版本 9.9");
            tap("更新");
            await("更新包校验失败，请联系管理员");
            // The real SHA-256 of the package bytes, as lower-case hex padded with zeros to 64
            // digits; the signum 1 keeps BigInteger from reading the digest as negative.
            release(data, String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))));
            tap("重新下载");
            await("更新");
            tap("更新");
            // The hash passes; the package manager's archive check refuses the package.
            await("更新包与当前应用或发布版本不匹配，请联系管理员");
        } finally {
            // Cleared in finally so later tests again see no release.
            server.updates = null;
        }
    }

    /** The stand-in's release of version 9.9, its package served beside the data file. */
    private static void release(File data, String sha256) throws Exception {
        // Writes a release with versionName 9.9 keyed by the app package name, with its download
        // URL on the test server's /updates/app.apk and the given hash.
        Files.write(data.toPath(), ("{\"com.xinliantianxia.app\":{\"versionCode\":99,\"versionName\":\"9.9\",\"force\":false,"
                + "\"downloadUrl\":\"" + server.origin() + "/updates/app.apk\",\"sha256\":\"" + sha256 + "\"}}").getBytes(StandardCharsets.UTF_8));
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
            // The new MainActivity is started from the application, so its intent is read from the
            // application's shadow, polled for up to 200 rounds.
            next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Builds that MainActivity from the captured intent, since Robolectric only records
        // started activities and does not launch them.
        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        await("欢迎回来");
        assertNull(((ClientApplication) activity.getApplication()).session);
        // The stored session may be cleared after the screen changes, so it is polled before the
        // final check.
        for (int i = 0; i < 100 && api.loadSession() != null; i++) settle();
        assertNull(api.loadSession());
    }

    private static boolean contains(View view, Class<?> type) {
        // Depth-first search of the view tree for any view of the given type.
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }
}
