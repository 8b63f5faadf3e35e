/*
 * Exercises BroadcastActivity end to end. Three members are registered, and the sender befriends
 * two of them and puts one on its block list. The sender is also muted in one of two groups before
 * signing in. The test then picks recipients, checks the text limits and the send button, sends,
 * reads the result counts, and resends the same text from the history.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.tencent.imsdk.v2.V2TIMManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** 群发助手: chosen friends and groups get one text each; blocked friends are left out, a muted group is reported. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = ClientApplication.class, qualifiers = "w411dp-h2000dp")
public class BroadcastActivityTest extends ScreenTest {
    @Test
    public void sendsToChosenFriendsAndGroupsReportsTheMutedGroupAndResends() throws Exception {
        BusinessApi.Session friend = member("13400000002", "乙");
        BusinessApi.Session blocked = member("13400000003", "丙");
        // The sender is registered last.
        BusinessApi.Session me = member("13400000001", "甲");
        befriend(me.userId, friend.userId);
        befriend(me.userId, blocked.userId);
        im(friend.userId);
        group("Work", "畅聊群", me.userId);
        String muted = group("Work", "禁言群", me.userId);
        // Mutes the sender in this group for 600 seconds, so sending there cannot succeed.
        V2TIMManager.getGroupManager().muteGroupMember(muted, me.userId, 600, null);
        settle();
        im(me.userId);
        V2TIMManager.getFriendshipManager().addToBlackList(Collections.singletonList(blocked.userId), null);
        settle();
        V2TIMManager.logoutForEngine();
        signedIn(me);

        tap("更多操作");
        tap("群发助手");
        follow(BroadcastActivity.class);
        await("暂无群发记录");
        tap("新建群发");
        await("乙");
        // The blocked friend is missing from the recipient list.
        assertFalse(texts(screen()).contains("丙"));
        await("已选 0 个");
        assertFalse(view("下一步").isEnabled());
        tap("乙");
        tap("畅聊群");
        tap("禁言群");
        // One friend and two groups make three.
        await("已选 3 个");
        tap("下一步");

        EditText text = first(EditText.class, 0);
        text.setText("长".repeat(1200));
        // Input is capped at 1000 characters: typing 1200 leaves 1000.
        assertEquals(1000, text.length());
        text.setText("   ");
        // Whitespace-only text keeps send disabled.
        assertFalse(view("发送").isEnabled());
        text.setText("大家好");
        tap("发送");
        tap("发送");
        // Of three targets, the friend and the open group succeed, and the muted group is counted
        // as not sent.
        await("成功 2 个 · 失败 0 个 · 未发送 1 个");
        await("你已被禁言，暂时无法发送消息");

        ((BroadcastActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        settle();
        tap("大家好");
        tap("再次发送");
        // Resend restores the same three recipients.
        await("已选 3 个");
        tap("下一步");
        await("发送给 1 位好友和 2 个群");
        tap("发送");
        tap("发送");
        await("成功 2 个 · 失败 0 个 · 未发送 1 个");
    }
}
