/*
 * Checks the messages tab: a peer signs in to IM, sends a text to me and signs out, then my stored
 * login starts the screen and the tests wait for the peer's name, the unread count, a name changed
 * on the backend, and the chat intent with the c2c_ conversation ID.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;

import io.trtc.tuikit.atomicxcore.ChatStoreTestSupportKt;
import io.trtc.tuikit.atomicxcore.api.login.LoginStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The messages tab: a peer's message shows as unread on the tab, and its conversation opens the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagesTest extends AppTest {
    /** The peer logs into the IM stand-in, sends a text to me and logs out again. */
    private static void messageFrom(BusinessApi.Session peer, BusinessApi.Session me) {
        ChatStoreTestSupportKt.loginAs(peer.userId);
        V2TIMMessage text = V2TIMManager.getMessageManager().createTextMessage("你好");
        // The send result is ignored; settle lets it run before the peer logs out.
        V2TIMManager.getMessageManager().sendMessage(text, me.userId, null, null, new V2TIMSendCallback<V2TIMMessage>() {
            @Override public void onSuccess(V2TIMMessage message) { }
            @Override public void onError(int code, String desc) { }
            @Override public void onProgress(int progress) { }
        });
        settle();
        // LoginStore.logout is passed to the test helper ok under the label logout; the lambda
        // returns Kotlin's Unit because it implements a Kotlin function type.
        ChatStoreTestSupportKt.ok("logout", done -> {
            LoginStore.shared.logout(done);
            return kotlin.Unit.INSTANCE;
        });
    }

    @Test
    public void unreadMessageShowsOnTheMessagesTab() throws Exception {
        BusinessApi.Session peer = member("13900000301", "老李");
        messageFrom(peer, stored("13900000302", "老王"));
        start();
        await("老李");
        // The unread count for the one message.
        await("1");
    }

    @Test
    public void senderRenamedOnTheBackendShowsUnderTheNewName() throws Exception {
        BusinessApi.Session peer = member("13900000305", "老李");
        // The rename happens before the message, so the list must take the sender's name from the
        // backend, not the name the account was made with.
        api.patch(peer, "/api/v1/me", new JSONObject().put("displayName", "李四"));
        messageFrom(peer, stored("13900000306", "老王"));
        start();
        await("李四");
    }

    @Test
    public void conversationOpensTheChat() throws Exception {
        BusinessApi.Session peer = member("13900000303", "老张");
        messageFrom(peer, stored("13900000304", "老刘"));
        start();
        await("老张");
        tap("老张");
        Intent chat = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c2c_" + peer.userId, chat.getStringExtra("conversationID"));
    }
}
