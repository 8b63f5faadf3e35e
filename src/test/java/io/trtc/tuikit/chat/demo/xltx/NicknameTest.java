package io.trtc.tuikit.chat.demo.xltx;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSendCallback;

import io.trtc.tuikit.atomicxcore.ChatStoreTestSupportKt;
import io.trtc.tuikit.atomicxcore.api.login.LoginStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** Names set on the backend are the names the other members see in their conversation list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NicknameTest extends AppTest {
    @Test
    public void renamedSenderShowsUnderTheNewNameInTheConversationList() throws Exception {
        BusinessApi.Session peer = member("13900000401", "老李");
        api.patch(peer, "/api/v1/me", new JSONObject().put("displayName", "李四"));
        BusinessApi.Session me = stored("13900000402", "老王");
        ChatStoreTestSupportKt.loginAs(peer.userId);
        V2TIMMessage text = V2TIMManager.getMessageManager().createTextMessage("你好");
        V2TIMManager.getMessageManager().sendMessage(text, me.userId, null, null, new V2TIMSendCallback<V2TIMMessage>() {
            @Override public void onSuccess(V2TIMMessage message) { }
            @Override public void onError(int code, String desc) { }
            @Override public void onProgress(int progress) { }
        });
        settle();
        ChatStoreTestSupportKt.ok("logout", done -> {
            LoginStore.shared.logout(done);
            return kotlin.Unit.INSTANCE;
        });
        start();
        await("李四");
    }
}
