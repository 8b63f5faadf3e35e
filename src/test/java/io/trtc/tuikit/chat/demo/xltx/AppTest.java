/*
 * Drives MainActivity and its dialogs under Robolectric by what the screen shows. It finds views
 * by exact text or content description, taps the nearest clickable ancestor or list item, fills
 * fields, and waits for text or toasts. Backend answers arrive on a worker thread, so every action
 * is followed by settle, and every wait polls settle up to 300 times. The screen is the latest
 * showing dialog if there is one, else the activity's window, so lookups follow dialogs as they
 * open and close. group creates IM groups through the IM SDK for tests that need them.
 */
package io.trtc.tuikit.chat.demo.xltx;

import org.robolectric.annotation.Config;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity on the backend stand-in and the IM stand-in, reading and tapping its screen by text. */
@Config(application = ClientApplication.class)
abstract class AppTest extends BackendTest {
    /**
     * Set by start, and read by screen and by subclasses.
     */
    Activity activity;

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return (MainActivity) activity;
    }

    /** A member registered on the stand-in and stored as the last login, so the start restores it. */
    BusinessApi.Session stored(String phone, String name) throws Exception {
        // member registers the phone through the backend, and saving the session lets the next
        // start restore it.
        BusinessApi.Session session = member(phone, name);
        api.saveSession(session);
        return session;
    }

    View screen() {
        // A dismissed dialog stays the latest one, so isShowing decides whether the dialog or the
        // activity is searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /**
     * Four rounds of main-looper idling with a 20 ms sleep each, about 80 ms in all, give worker
     * threads time to post their results back.
     */
    static void settle() {
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits, running the main looper, until text shows on the screen or in the last toast (the backend answers on the worker thread). */
    void await(String text) {
        // With 300 rounds of settle, a wait sleeps at least about 24 seconds before it fails.
        for (int i = 0; i < 300; i++) {
            settle();
            // The toast check compares only the latest toast's text.
            if (find(screen(), text) != null || text.equals(ShadowToast.getTextOfLatestToast())) return;
        }
        fail("no \"" + text + "\" on the screen: " + texts(screen()) + " toast " + ShadowToast.getTextOfLatestToast());
    }

    void tap(String text) {
        View view = find(screen(), text);
        if (view == null) fail("no \"" + text + "\" to tap: " + texts(screen()));
        // Climbs to the first clickable ancestor, but if it meets a list first it clicks that row
        // by its position, because list rows are handled by the list's item click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        // Clicks the view itself when it is clickable, or the topmost ancestor if none was
        // clickable.
        view.performClick();
        settle();
    }

    /** Waits until a toast with this text was shown. */
    void awaitToast(String text) {
        for (int i = 0; i < 300; i++) {
            settle();
            // showedToast matches any toast shown so far, not only the latest one.
            if (ShadowToast.showedToast(text)) return;
        }
        fail("no toast \"" + text + "\", last: " + ShadowToast.getTextOfLatestToast());
    }

    /** The first text field on the screen (a dialog's own). */
    void typeFirst(String value) {
        List<EditText> fields = new ArrayList<>();
        collect(screen(), fields);
        // Throws IndexOutOfBoundsException if the screen has no text field.
        fields.get(0).setText(value);
    }

    void type(int id, String value) {
        ((EditText) screen().findViewById(id)).setText(value);
    }

    void typePassword(String value) {
        List<EditText> fields = new ArrayList<>();
        collect(screen(), fields);
        for (EditText field : fields) {
            // Only fields whose variation is exactly TYPE_TEXT_VARIATION_PASSWORD are filled, so a
            // visible-password field is skipped. Every matching field gets the value, so a
            // password and its confirmation both receive it.
            if ((field.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                field.setText(value);
            }
        }
    }

    void signIn(String phone, String password) {
        type(io.trtc.tuikit.chat.app.R.id.xltx_auth_phone, phone);
        typePassword(password);
        // Needs an auth screen with the phone field, and taps the button labelled 登录.
        tap("登录");
    }

    /** The signed-in member creates a group of this type with the others in it; gives its ID. */
    static String group(String type, String name, String... members) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.setGroupType(type);
        info.setGroupName(name);
        List<V2TIMCreateGroupMemberInfo> invited = new ArrayList<>();
        for (String member : members) {
            V2TIMCreateGroupMemberInfo invitee = new V2TIMCreateGroupMemberInfo();
            invitee.setUserID(member);
            invited.add(invitee);
        }
        // A one-element array so the callback can set it.
        String[] id = {null};
        V2TIMManager.getGroupManager().createGroup(info, invited,
                new V2TIMValueCallback<String>() {
                    @Override public void onSuccess(String created) { id[0] = created; }
                    // Thrown inside the callback, on whichever thread calls it.
                    @Override public void onError(int code, String desc) { throw new AssertionError(desc); }
                });
        // Returns null if the group was not created within the 300 rounds.
        for (int i = 0; i < 300 && id[0] == null; i++) settle();
        return id[0];
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        // Any subtree whose root is not VISIBLE, whether invisible or gone, is skipped whole.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Depth-first, returning the first visible view whose text or content description equals
        // the text exactly; the content description lets icons and tabs be found.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Collects EditTexts in tree order regardless of visibility, so typeFirst can pick a hidden
     * field.
     */
    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
