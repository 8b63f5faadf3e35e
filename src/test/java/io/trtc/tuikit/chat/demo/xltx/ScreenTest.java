package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts MainActivity on the backend and IM stand-ins with a stored login, follows the screens a
 * member opens from it, and reads and taps them by text or content description.
 */
abstract class ScreenTest extends AppTest {
    MainActivity main;

    /** A member registered on the stand-in and stored as the last login; the start restores it. */
    BusinessApi.Session signedIn(String phone, String name) throws Exception {
        return signedIn(member(phone, name));
    }

    BusinessApi.Session signedIn(BusinessApi.Session session) throws Exception {
        api.saveSession(session);
        main = start();
        await("通讯录");
        return session;
    }

    long count(String text) {
        return texts(screen()).stream().filter(text::equals).count();
    }

    void awaitCount(String text, long times) {
        for (int i = 0; i < 300 && count(text) != times; i++) settle();
        assertEquals(texts(screen()).toString(), times, count(text));
    }

    /** Logs userId in to the IM stand-in, as the app's own login would. */
    static void im(String userId) {
        V2TIMManager.getInstance().initSDK(RuntimeEnvironment.getApplication(), 0, null);
        V2TIMManager.loginForEngine(userId);
    }

    @After
    public void logOutOfIm() {
        V2TIMManager.logoutForEngine();
        settle();
    }

    /** Two members become friends on the IM stand-in, logging in one after the other. */
    static void befriend(String a, String b) {
        im(b);
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication(a), null);
        settle();
        im(a);
        V2TIMManager.getFriendshipManager().addFriend(new V2TIMFriendAddApplication(b), null);
        settle();
        V2TIMManager.logoutForEngine();
        settle();
    }

    /** Follows the activity that the current screen started last. */
    <T extends Activity> T follow(Class<T> type) {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("no " + type.getSimpleName() + " started: " + next);
        }
        T started = Robolectric.buildActivity(type, next).setup().get();
        activity = started;
        settle();
        return started;
    }

    View view(String text) {
        View view = find(screen(), text);
        if (view == null) fail("no \"" + text + "\": " + texts(screen()));
        return view;
    }

    <T extends View> T first(Class<T> kind, int index) {
        List<T> found = new ArrayList<>();
        collect(screen(), kind, found);
        return found.get(index);
    }

    private static <T extends View> void collect(View view, Class<T> kind, List<T> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (kind.isInstance(view)) out.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), kind, out);
        }
    }
}
