/*
 * Runs ChatActivity as real members would. Each test registers members on the local backend, signs
 * one in through a stored login and MainActivity, opens chats by conversation ID and checks what
 * the screen shows. as switches the signed-in member by logging out of LoginStore and clearing the
 * app's IM session before restarting. chat holds the open ChatActivity, and screen searches it
 * unless a dialog is showing. The tests cover calls and the microphone permission, red packets
 * paid from a credited wallet, group details and member profiles, typing and read status, unread
 * counts, and group invite cards that are joined or applied for.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMSendMessageOption;


import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.call.CallStore;
import io.trtc.tuikit.atomicxcore.api.login.LoginStore;
import io.trtc.tuikit.chat.uikit.components.config.AppBuilderConfig;
import io.trtc.tuikit.chat.uikit.components.messageinput.ui.MessageInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat screen from the start: two members meet through the backend and IM stand-ins. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatActivityTest extends AppTest {
    /**
     * Null when no chat is open; as and the unread test reset it so screen falls back to the main
     * activity.
     */
    ChatActivity chat;

    /** Signs the member in through the start (a stored login), after signing the previous one out of IM. */
    void as(BusinessApi.Session member) throws Exception {
        if (activity != null) {
            boolean[] out = {false};
            // Waits up to 300 settles for the logout, then clears the app's IM session; a failed
            // logout throws.
            LoginStore.shared.logout(new CompletionHandler() {
                @Override public void onSuccess() { out[0] = true; }
                @Override public void onFailure(int code, String desc) { throw new AssertionError(desc); }
            });
            for (int i = 0; i < 300 && !out[0]; i++) settle();
            ((ClientApplication) activity.getApplication()).setImSession(null);
        }
        api.saveSession(member);
        chat = null;
        // Granted before start, so MainActivity finds notifications already allowed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.POST_NOTIFICATIONS);
        start();
        // The contacts tab text marks that the main screen is ready.
        await("通讯录");
    }

    ChatActivity openChat(String conversationId, String title) {
        // open starts the activity from the main one, and the intent Robolectric recorded is built
        // into a real ChatActivity here.
        ChatActivity.open(activity, conversationId, title);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        settle();
        return chat;
    }

    @Override View screen() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads as chat == null || (dialog showing), so a showing dialog wins even over an open
        // chat.
        if (chat == null || dialog != null && dialog.isShowing()) return super.screen();
        return chat.getWindow().getDecorView();
    }

    /** Taps the input's more button, then the action of that ID in its panel. */
    void action(String id) {
        // Throws NullPointerException if no input is on screen.
        MessageInputView input = find(screen(), MessageInputView.class);
        input.getMoreButton().performClick();
        for (int i = 0; i < input.getMorePanel().getChildCount(); i++) {
            // Each action in the more panel is tagged with its ID, and every child with a matching
            // tag is clicked.
            if (id.equals(input.getMorePanel().getChildAt(i).getTag())) input.getMorePanel().getChildAt(i).performClick();
        }
        settle();
    }

    /**
     * Depth-first, returning the first view of the type, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void voiceCallAsksForTheMicrophoneFromInputAndDetailsDenialShowsItsToastAndGrantDialsThePeer() throws Exception {
        BusinessApi.Session hong = member("13900000206", "小红");
        as(member("13900000207", "阿明"));
        openChat("c2c_" + hong.userId, "小红");
        action("messageInput.audioCall");
        denyMicrophone();
        assertEquals("请允许使用麦克风后再拨打语音通话", ShadowToast.getTextOfLatestToast());
        tap("聊天信息");
        tap("语音通话");
        denyMicrophone();
        assertEquals(2, ShadowToast.shownToastCount());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        action("messageInput.audioCall");
        CallStore calls = CallStore.getShared();
        // Waits until the active call has a call ID, showing the dial went through.
        for (int i = 0; i < 300 && calls.getObserverState().getActiveCall().getValue().getCallId().isEmpty(); i++) settle();
        // The only invitee is the peer of this chat.
        assertEquals(java.util.Collections.singleton(hong.userId), calls.getObserverState().getActiveCall().getValue().getInviteeIds());
        calls.hangup(null);
        settle();
    }

    @Test
    public void redPacketToAOneToOneChatChecksAmountAndBalanceAndThePeerClaimsItOnce() throws Exception {
        BusinessApi.Session ming = member("13900000208", "阿明");
        BusinessApi.Session hong = member("13900000209", "小红");
        // A credit of 1000 shows as ¥10.00 below, so the credit is counted in cents.
        server.credit("13900000209", 1000);
        as(hong);
        openChat("c2c_" + ming.userId, "阿明");
        action("xltx.redPacket");
        await("钱包余额  ¥10.00");
        EditText amount = field("0.00");
        // Zero is rejected, with the error set on the amount field.
        amount.setText("0");
        tap("塞钱进红包");
        assertEquals("请输入大于零且最多两位小数的金额", amount.getError().toString());
        amount.setText("2.50");
        tap("塞钱进红包");
        await("确认发红包");
        tap("确认发送");
        // Polls the latest toast up to 300 settles; String.valueOf turns a missing toast into
        // "null".
        for (int i = 0; i < 300 && !"红包已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())); i++) settle();
        assertEquals("红包已发送", ShadowToast.getTextOfLatestToast());
        await("恭喜发财");

        as(ming);
        openChat("c2c_" + hong.userId, "小红");
        await("恭喜发财");
        tap("恭喜发财");
        await("開");
        tap("開");
        await("已存入钱包余额");
        // One share out of one has been claimed.
        await("1 / 1 个");
        tap("关闭");
        // Reopening the claimed packet shows the result again, not the open button.
        tap("恭喜发财");
        await("1 / 1 个");
        assertTrue(!texts(screen()).contains("開"));
    }

    EditText field(String hint) {
        // Only touchable views are searched, and hints are compared exactly.
        java.util.ArrayList<View> all = screen().getTouchables();
        for (View view : all) {
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        }
        throw new AssertionError("no field " + hint);
    }

    @Test
    public void groupChatShowsItsNameAndGroupLabelAndItsDetails() throws Exception {
        BusinessApi.Session hong = member("13900000210", "小红");
        BusinessApi.Session ming = member("13900000211", "阿明");
        as(hong);
        String team = group("Work", "周末爬山", ming.userId);
        as(ming);
        openChat("group_" + team, null);
        await("周末爬山");
        await("群聊");
        tap("聊天信息");
        await("群聊资料");
    }

    /** Taps a member where the screen names them, by nickname if the IM profile has it, else by user ID. */
    void tapMember(BusinessApi.Session member) {
        // Waits until either the display name or the user ID is on screen.
        for (int i = 0; i < 300 && !texts(screen()).contains(member.displayName)
                && !texts(screen()).contains(member.userId); i++) settle();
        tap(texts(screen()).contains(member.displayName) ? member.displayName : member.userId);
    }

    /** The signed-in member shares the group's invite card from its details into the chat with {@code to}, and chats titled {@code also}. */
    void shareCard(String groupId, BusinessApi.Session to, String... also) {
        // Sends a text first, so a chat with that member exists to pick in the chooser.
        sendText("你好", to.userId);
        openChat("group_" + groupId, null);
        tap("聊天信息");
        tap("分享群名片");
        await("选择聊天");
        tapMember(to);
        // also names further chats to pick, by their titles.
        for (String title : also) tap(title);
        tap("发送");
        awaitToast("群名片已发送");
    }

    /** Follows the chat that the card opened into this group, and opens its details. */
    void followGroupChat(String groupId) {
        Intent next = null;
        // Polls for the activity that the card starts from the chat.
        for (int i = 0; i < 300 && next == null; i++) {
            settle();
            next = Shadows.shadowOf(chat).getNextStartedActivity();
        }
        // The card opens the group's conversation, prefixed group_.
        assertEquals("group_" + groupId, next.getStringExtra("conversationID"));
        chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        tap("聊天信息");
    }

    void denyMicrophone() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(chat).getLastRequestedPermission();
        // The first requested permission must be the microphone.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // Feeds a denied result back, as if the user refused.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        settle();
    }

    static void sendText(String text, String to) {
        V2TIMMessage message = V2TIMManager.getMessageManager().createTextMessage(text);
        // The group ID is null, so the message goes one to one to the user ID.
        V2TIMManager.getMessageManager().sendMessage(message, to, null, new V2TIMSendMessageOption(),
                new V2TIMSendCallback<V2TIMMessage>() {
                    @Override public void onSuccess(V2TIMMessage m) { }
                    // Thrown inside the callback.
                    @Override public void onError(int code, String desc) { throw new AssertionError(desc); }
                    @Override public void onProgress(int progress) { }
                });
        settle();
    }

    @Test
    public void chatOpensFromTheConversationListAndShowsThePeersMessage() throws Exception {
        BusinessApi.Session ming = member("13900000201", "阿明");
        BusinessApi.Session hong = member("13900000202", "小红");
        as(hong);
        sendText("你好阿明", ming.userId);
        as(ming);
        await("小红");
        tap("小红");
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Tapping the row starts ChatActivity.
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        await("你好阿明");
        // The peer's status shows as offline.
        await("离线");
        assertTrue(texts(screen()).contains("小红"));
    }

    @Test
    public void chatOpensFromAContactShowsThePeerTypingAndSendsFromTheInput() throws Exception {
        BusinessApi.Session hong = member("13900000222", "小红");
        BusinessApi.Session ming = member("13900000223", "阿明");
        ScreenTest.befriend(ming.userId, hong.userId);
        as(ming);
        tap("通讯录");
        await("小红");
        tap("小红");
        chat = Robolectric.buildActivity(ChatActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        await("小红");
        // A custom message from the peer with businessID user_typing_status and typingStatus 1
        // drives the typing label.
        com.tencent.imsdk.v2.PeerPush.customMessage(hong.userId, "{\"businessID\":\"user_typing_status\",\"typingStatus\":1}");
        await("对方正在输入…");
        MessageInputView input = find(screen(), MessageInputView.class);
        input.getEditText().setText("在吗");
        input.getSendButton().performClick();
        await("在吗");

        as(hong);
        openChat("c2c_" + ming.userId, null);
        await("在吗");
    }

    @Test
    public void readingAChatClearsItsUnreadCountOnTheRowAndTheTab() throws Exception {
        BusinessApi.Session ming = member("13900000224", "阿明");
        BusinessApi.Session hong = member("13900000225", "小红");
        as(hong);
        sendText("一", ming.userId);
        sendText("二", ming.userId);
        as(ming);
        // The tab's content description carries the unread count, which is 2 for the two texts.
        await("消息，2 条未读");
        tap("小红");
        chat = Robolectric.buildActivity(ChatActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        await("二");
        chat.getOnBackPressedDispatcher().onBackPressed();
        chat = null;
        // Waits for the count to clear after going back.
        for (int i = 0; i < 300 && find(screen(), "消息，2 条未读") != null; i++) settle();
        assertNull(find(screen(), "消息，2 条未读"));
        // No badge text "2" remains.
        assertFalse(texts(screen()).contains("2"));
    }

    @Test
    public void withTheReadReceiptSwitchOnATextFromTheInputShowsReadOnceThePeerReadsIt() throws Exception {
        BusinessApi.Session hong = member("13900000226", "小红");
        BusinessApi.Session ming = member("13900000227", "阿明");
        // Reset in finally, so later tests run with the switch off.
        AppBuilderConfig.setEnableReadReceipt(true);
        try {
            as(ming);
            openChat("c2c_" + hong.userId, "小红");
            MessageInputView input = find(screen(), MessageInputView.class);
            input.getEditText().setText("收到请回");
            input.getSendButton().performClick();
            // The sent text shows as unread until the peer opens the chat.
            await("未读");
            as(hong);
            openChat("c2c_" + ming.userId, null);
            await("收到请回");
            as(ming);
            openChat("c2c_" + hong.userId, null);
            // After hong opened the chat, ming sees it marked as read.
            await("已读");
        } finally {
            AppBuilderConfig.setEnableReadReceipt(false);
        }
    }

    @Test
    public void detailsOfAOneToOneChatOpenFromTheHeaderAndBackClosesThem() throws Exception {
        BusinessApi.Session hong = member("13900000204", "小红");
        as(member("13900000205", "阿明"));
        openChat("c2c_" + hong.userId, "小红");
        tap("聊天信息");
        await("聊天信息");
        chat.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertTrue(!texts(screen()).contains("聊天信息"));
        // Back closes the details panel, not the chat.
        assertTrue(!chat.isFinishing());
    }

    @Test
    public void emptyOrMalformedConversationIdClosesTheScreen() throws Exception {
        as(member("13900000203", "阿亮"));
        // An empty ID and an ID with neither a c2c_ nor a group_ prefix both finish the screen.
        assertTrue(openChat("", "x").isFinishing());
        assertTrue(openChat("nobody_1", "x").isFinishing());
    }

    @Test
    public void memberProfileOpensForTheOwnerAndACommunityRefusesItToAPlainMember() throws Exception {
        BusinessApi.Session hong = member("13900000212", "小红");
        BusinessApi.Session ming = member("13900000213", "阿明");
        as(hong);
        // A Community group owned by hong, with ming in it.
        String club = group("Community", "读书会", ming.userId);
        openChat("group_" + club, null);
        tap("聊天信息");
        tapMember(ming);
        // The owner sees the member's profile with its account ID.
        await("群成员\n账号 ID " + ming.userId);
        tap("关闭");
        as(ming);
        openChat("group_" + club, null);
        tap("聊天信息");
        tapMember(hong);
        // A plain member is refused with a toast.
        awaitToast("仅群主和管理员可查看成员资料");
    }

    @Test
    public void groupRedPacketChecksItsCountAndAMemberClaimsOneShare() throws Exception {
        BusinessApi.Session hong = member("13900000214", "小红");
        BusinessApi.Session ming = member("13900000215", "阿明");
        server.credit("13900000214", 1000);
        as(hong);
        String team = group("Work", "周末爬山", ming.userId);
        openChat("group_" + team, null);
        action("xltx.redPacket");
        await("钱包余额  ¥10.00");
        EditText amount = field("0.00");
        EditText count = field("1");
        amount.setText("0.01");
        // 0.01 split across 2 packets leaves each under 0.01, so the count is rejected.
        count.setText("2");
        tap("塞钱进红包");
        assertEquals("请输入有效个数，每个红包至少 0.01 元", String.valueOf(count.getError()));
        // 1.01 is 101 cents, which 2 packets cannot share evenly.
        amount.setText("1.01");
        tap("塞钱进红包");
        assertEquals("总金额须能按分均分", String.valueOf(amount.getError()));
        amount.setText("1.00");
        tap("塞钱进红包");
        // 1.00 over 2 packets gives 0.50 each.
        await("从钱包支付 1.00 元\n共 2 个，每个 0.50 元");
        tap("确认发送");
        awaitToast("红包已发送");
        await("恭喜发财");

        as(ming);
        openChat("group_" + team, null);
        tap("恭喜发财");
        tap("開");
        await("已存入钱包余额");
        // One of two shares has been claimed.
        await("1 / 2 个");
    }

    @Test
    public void inviteCardOfAnOpenGroupSharedIntoAChatLetsThePeerJoinTheGroup() throws Exception {
        BusinessApi.Session hong = member("13900000216", "小红");
        BusinessApi.Session ming = member("13900000217", "阿明");
        as(hong);
        // A Meeting group whose only member is hong.
        String team = group("Meeting", "周末爬山");
        // Shared into the chat with ming and into the group's own chat, which is titled 周末爬山.
        shareCard(team, ming, "周末爬山");
        chat.getOnBackPressedDispatcher().onBackPressed();
        // hong is a member, so the card offers to open the group chat.
        await("群名片 · 打开群聊");

        as(ming);
        openChat("c2c_" + hong.userId, null);
        // ming is not a member, so the card offers to join.
        await("群名片 · 加入群聊");
        tap("群名片 · 加入群聊");
        followGroupChat(team);
        // The group has two members after joining.
        await("群成员（2）");
    }

    @Test
    public void inviteCardOfAnApprovalGroupIsAppliedThroughAndTheOwnerApprovesTheRequest() throws Exception {
        BusinessApi.Session hong = member("13900000218", "小红");
        BusinessApi.Session ming = member("13900000219", "阿明");
        as(hong);
        String club = group("Public", "读书会");
        // setGroup is called with its last argument true, after which the card offers to apply
        // instead of join.
        server.setGroup(club, "读书会", "", hong.userId, true);
        shareCard(club, ming);

        as(ming);
        openChat("c2c_" + hong.userId, null);
        await("群名片 · 申请加入");
        tap("群名片 · 申请加入");
        // After applying, the card shows the request as pending.
        await("群名片 · 已提交申请，等待审核");

        as(hong);
        openChat("group_" + club, null);
        tap("聊天信息");
        tap("群名片申请");
        // The request row shows the name and user ID in full-width brackets.
        tap("阿明（" + ming.userId + "）");
        tap("同意");
        awaitToast("已处理");
        // After the approval no requests remain.
        awaitToast("暂无待处理的群名片申请");

        as(ming);
        openChat("c2c_" + hong.userId, null);
        // Once approved, ming can open the group chat from the card.
        tap("群名片 · 打开群聊");
        followGroupChat(club);
        await("群成员（2）");
    }
}
