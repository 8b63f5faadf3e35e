/*
 * Runs the app's one activity, which builds every screen in code and swaps it into a single root
 * FrameLayout: a sign-in or registration form first, then a four-tab home screen and a search
 * screen. Business-API calls go through run, which does the work on the application's worker and
 * posts the result back to the UI thread only while the activity is alive. The authAttempt counter
 * goes up whenever a new auth step starts or the form is rebuilt. Each async callback compares the
 * attempt it captured with the counter, so late results are dropped. Once a business session
 * exists, enterIm logs into the IM service, and only its success leads to showHome. The home
 * screen keeps a total-unread listener registered from onStart to onStop, and a friend-application
 * badge observer that lives until showAuth tears it down.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMFriendAddApplication;
import com.tencent.imsdk.v2.V2TIMFriendOperationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore;
import io.trtc.tuikit.atomicxcore.api.conversation.ConversationType;
import io.trtc.tuikit.atomicxcore.api.group.GroupStore;
import io.trtc.tuikit.chat.app.R;
import io.trtc.tuikit.chat.uikit.components.contactlist.config.ChatContactListConfig;
import io.trtc.tuikit.chat.uikit.components.contactlist.model.ContactCustomItem;
import io.trtc.tuikit.chat.uikit.components.contactlist.ui.ContactFlowLauncher;
import io.trtc.tuikit.chat.uikit.components.contactlist.ui.ContactListView;
import io.trtc.tuikit.chat.uikit.components.conversationlist.config.ChatConversationActionConfig;
import io.trtc.tuikit.chat.uikit.components.conversationlist.ui.ConversationListView;
import io.trtc.tuikit.chat.uikit.components.search.ui.SearchView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {

    /**
     * ARGB colours shared by the screens: SURFACE is every screen's background, TEXT is the normal
     * status colour and ACCENT tints the home action entries.
     */
    static final int ACCENT = 0xFF185BB4;
    static final int TEXT = 0xFF192631;
    static final int SURFACE = 0xFFF1F5FA;
    /**
     * Bundle key that records whether the registration form was showing, so a recreated activity
     * reopens the same form.
     */
    private static final String STATE_REGISTERING = "auth.registering";
    /**
     * Main-looper handler, used here only to re-enable the SMS button after its 60-second
     * cooldown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ClientApplication client;
    private FrameLayout root;
    private TextView status;
    private Button submit;
    private Button switchForm;
    /**
     * Screen flags read by the back handler and lifecycle callbacks: registering is set only on
     * the registration form, home once the tab screen is shown, and search while the search view
     * replaces it.
     */
    private boolean registering;
    private boolean home;
    private boolean search;
    private HomeLayout homeLayout;
    /**
     * Lazily built tab pages, indexed 0 conversations, 1 contacts, 2 moments, 3 profile; showAuth
     * clears them so the next session builds fresh ones.
     */
    private final View[] homePages = new View[4];
    private ProfileView profile;
    /**
     * Non-null exactly while a total-unread listener is registered; updateUnread also compares
     * against it to drop events from a listener that has been removed.
     */
    private V2TIMConversationListener unreadListener;
    /**
     * Cancels the friend-application badge observer started with the current HomeLayout.
     */
    private Runnable stopFriendApplicationBadge;
    private int authAttempt;
    /**
     * True from launching the permission prompt until its result arrives; while set, the settings
     * hint stays hidden.
     */
    private boolean notificationRequestInFlight;
    private ActivityResultLauncher<String> notifications;
    private ActivityResultLauncher<String[]> avatarPicker;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        client = (ClientApplication) getApplication();
        // Result launchers are registered in onCreate because they must exist before the activity
        // is started; a denial goes on to the one-time settings hint.
        notifications = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    notificationRequestInFlight = false;
                    if (!granted) maybeShowNotificationSettingsHint();
                });
        avatarPicker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), uri -> {
                    // The picker returns a null uri on cancel, and profile is null if the auth
                    // form replaced home while the picker was open.
                    if (uri != null && profile != null && client.session != null) {
                        profile.acceptAvatar(uri);
                    }
                });
        // Back from search returns to the conversations tab, and back on the registration form
        // returns to sign-in only when the switch button is enabled (not busy). Otherwise the
        // callback disables itself and re-dispatches so the default back action runs. The finally
        // block turns it back on so later presses are handled again.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (search) {
                    showHome(0);
                    return;
                }
                if (registering) {
                    if (switchForm.isEnabled()) showAuth(false);
                    return;
                }
                setEnabled(false);
                try {
                    getOnBackPressedDispatcher().onBackPressed();
                } finally {
                    setEnabled(true);
                }
            }
        });
        // Draws edge to edge; the insets listener below supplies the padding instead.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);

        root = new FrameLayout(this);
        root.setBackgroundColor(SURFACE);
        // Pads the root by the combined system-bar, cutout and IME insets so content, including
        // the auth fields, stays clear of bars and keyboard; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets system = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(system.left, system.top, system.right, system.bottom);
            return insets;
        });
        setContentView(root);
        // With a session already held by the application, the form is skipped; otherwise the saved
        // form type is rebuilt and a stored session is looked up.
        if (client.session != null) {
            showHome(0);
        } else {
            showAuth(instanceState != null && instanceState.getBoolean(STATE_REGISTERING));
            restore();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(STATE_REGISTERING, registering);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the home screen shows the unread badge; showHome registers the listener itself when
        // the activity is already started.
        if (home) listenForUnread();
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop so no IM callbacks update the badge while stopped.
        stopListeningForUnread();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the application's session was cleared while the home screen was away, fall back to
        // the sign-in form.
        if (home && client.session == null) {
            showAuth(false);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted to the decor view so the check runs after resume completes; the hint re-checks
        // the RESUMED state itself.
        getWindow().getDecorView().post(this::maybeShowNotificationSettingsHint);
    }

    /**
     * Loads a stored session on the worker with a fresh attempt number. An empty store just
     * unlocks the form. A stored session goes either through a server refresh or straight to the
     * IM login, depending on needsImRefresh.
     */
    private void restore() {
        int attempt = ++authAttempt;
        busy("正在恢复登录…");
        run(client.api::loadSession, saved -> {
            if (attempt != authAttempt) return;
            if (saved == null) {
                busy(null);
            } else {
                // busy keeps the switch button disabled during the load, so this happens when the
                // activity was recreated on the registration form; the sign-in form is shown so
                // later status messages land on it.
                if (registering) {
                    showAuth(false);
                    busy("正在恢复登录…");
                }
                // showAuth may have advanced the attempt, so the current one is used from here on.
                if (saved.needsImRefresh()) refreshRestoredSession(saved, authAttempt);
                else enterIm(saved, authAttempt, false);
            }
        }, this::authError);
    }

    /**
     * Rebuilds the auth form and resets all home state. Bumping authAttempt invalidates every
     * pending auth callback, refresh retry and IM-login timeout that captured an older value.
     * Dropping the layout, cached pages and profile makes the next showHome build them for
     * whichever session comes next.
     */
    private void showAuth(boolean isRegister) {
        authAttempt++;
        registering = isRegister;
        home = false;
        search = false;
        profile = null;
        stopListeningForUnread();
        if (stopFriendApplicationBadge != null) {
            stopFriendApplicationBadge.run();
            stopFriendApplicationBadge = null;
        }
        homeLayout = null;
        Arrays.fill(homePages, null);
        root.setBackgroundColor(SURFACE);

        AuthLayout auth = new AuthLayout(this, isRegister);
        EditText phone = auth.phone;
        EditText password = auth.password;
        EditText nickname = auth.nickname;
        EditText invite = auth.invite;
        EditText sms = auth.sms;
        // These fields now point at the new form, and busy and authError write to them, which is
        // why older callbacks must pass the attempt check first.
        status = auth.status;
        submit = auth.submit;
        switchForm = auth.switchForm;
        // Switching rebuilds the other form, which also invalidates any request still in flight.
        switchForm.setOnClickListener(v -> showAuth(!isRegister));
        if (isRegister) {
            Button sendSms = auth.sendSms;
            // SMS fields appear only if the server reports SMS as enabled and this same
            // registration form is still showing, checked by status identity; a failed lookup
            // leaves them hidden.
            run(() -> client.api.get(null, "/api/v1/auth/sms-config"), config -> {
                if (registering && status == auth.status && config.optBoolean("enabled")) {
                    sms.setVisibility(View.VISIBLE);
                    sendSms.setVisibility(View.VISIBLE);
                }
            }, ignored -> {});
            auth.sendSms.setOnClickListener(v -> sendCode(phone, sendSms));
        }

        // Validation runs in order: phone and password, then nickname and invite code for
        // registration, then the SMS code only when its field is visible. A new attempt is then
        // taken, and fail reports an error only while that attempt is still current.
        submit.setOnClickListener(v -> {
            // submit is disabled by busy, so a queued click while a request runs does nothing.
            if (!submit.isEnabled()) return;
            String account = phone.getText().toString().trim();
            String secret = password.getText().toString();
            String name = nickname.getText().toString().trim();
            String inviteCode = invite.getText().toString().trim();
            String smsCode = sms.getText().toString().trim();
            if (account.isEmpty() || secret.isEmpty()) {
                authError("请输入手机号和密码");
                return;
            }
            if (isRegister && (name.isEmpty() || inviteCode.isEmpty())) {
                authError("请输入昵称和邀请码");
                return;
            }
            if (sms.getVisibility() == View.VISIBLE && smsCode.isEmpty()) {
                authError("请输入短信验证码");
                return;
            }
            int attempt = ++authAttempt;
            busy(isRegister ? "正在注册…" : "正在登录…");
            Result<String> fail = message -> {
                if (attempt == authAttempt) authError(message);
            };
            if (isRegister) {
                run(() -> registerAccount(account, secret, name, inviteCode, smsCode),
                        registered -> finishRegistration(registered, attempt), fail);
            } else {
                run(() -> client.api.signIn(account, secret),
                        saved -> enterIm(saved, attempt, true), fail);
            }
        });
        display(auth.root);
    }

    /**
     * Runs on the worker. A failed local save does not fail registration; the flag carries the
     * outcome so the session can be saved after the IM login.
     */
    private RegistrationResult registerAccount(String account, String secret, String name,
            String inviteCode, String smsCode) throws IOException {
        BusinessApi.Session registered = client.api.register(account, secret, name, inviteCode, smsCode);
        boolean saved = false;
        try {
            client.api.saveSession(registered);
            saved = true;
        } catch (IOException ignored) {
            // Saving is tried again once the IM login has succeeded.
        }
        return new RegistrationResult(registered, saved);
    }

    /**
     * Switches to the sign-in form, which bumps the attempt, and logs into IM under the new
     * number. Persist is true only when the earlier save failed; with persist false an IM failure
     * goes through refreshRestoredSession instead of a plain error.
     */
    private void finishRegistration(RegistrationResult registered, int attempt) {
        if (attempt != authAttempt) return;
        showAuth(false);
        busy("注册成功，正在登录…");
        enterIm(registered.session, authAttempt, !registered.sessionSaved);
    }

    /**
     * Takes the current attempt without bumping it, so sending a code does not cancel other work;
     * messages are suppressed once the form has changed. The button stays disabled for 60 seconds
     * after a successful send but is re-enabled at once on failure.
     */
    private void sendCode(EditText phone, Button button) {
        if (!submit.isEnabled()) return;
        int attempt = authAttempt;
        String account = phone.getText().toString().trim();
        if (account.isEmpty()) {
            authError("请先输入手机号");
            return;
        }
        button.setEnabled(false);
        run(() -> client.api.sendRegistrationCode(account), ignored -> {
            if (attempt == authAttempt) toast("验证码已发送");
            handler.postDelayed(() -> button.setEnabled(true), 60_000L);
        }, message -> {
            button.setEnabled(true);
            if (attempt == authAttempt) authError(message);
        });
    }

    /**
     * Refreshes a stored session on the worker. When the server rejects the member session, the
     * stored copy is cleared and null tells the UI to ask for a new sign-in. Any other failure is
     * shown with a click-to-retry on the status line that reuses the same attempt. Success enters
     * IM with persist true, so the refreshed session gets saved.
     */
    private void refreshRestoredSession(BusinessApi.Session saved, int attempt) {
        busy("正在刷新登录…");
        run(() -> {
            try {
                return client.api.refreshSession(saved);
            } catch (BusinessApi.Failure rejected) {
                if (rejected.rejectsMemberSession()) {
                    client.api.clearSession();
                    return null;
                }
                throw rejected;
            }
        }, refreshed -> {
            if (attempt != authAttempt) return;
            if (refreshed == null) {
                authError("登录已失效，请重新登录");
                return;
            }
            enterIm(refreshed, attempt, true);
        }, message -> {
            if (attempt != authAttempt) return;
            authError(message + "，可点击重试恢复登录");
            // Setting a click listener makes the status clickable; busy checks exactly that to
            // remove the retry handler again.
            status.setFocusable(true);
            status.setOnClickListener(ignored -> refreshRestoredSession(saved, attempt));
        });
    }

    /**
     * Also handed to loginIm as a predicate, so the client can tell when this activity no longer
     * wants the login.
     */
    private boolean isCurrentAuthAttempt(int attempt) {
        return attempt == authAttempt && !isDestroyed() && !isFinishing();
    }

    /**
     * Starts the IM login with a success/failure handler and a timeout callback. Success registers
     * the session with the client, saves it on the worker if asked (a failed save only warns),
     * opens the home screen and asks for notifications once. A failure with persist false retries
     * through a session refresh; with persist true it shows the error code.
     */
    private void enterIm(BusinessApi.Session saved, int attempt, boolean persist) {
        if (!isCurrentAuthAttempt(attempt)) return;
        ClientApplication.ImLoginStart started = client.loginIm(saved, () -> isCurrentAuthAttempt(attempt),
                new CompletionHandler() {
            @Override
            public void onSuccess() {
                client.setImSession(saved);
                if (persist) {
                    run(() -> {
                        client.api.saveSession(saved);
                        return null;
                    }, ignored -> {}, message -> toast("本次登录成功，请下次重新登录"));
                }
                showHome(0);
                requestNotificationsOnce();
            }

            @Override
            public void onFailure(int code, String desc) {
                if (!persist) refreshRestoredSession(saved, attempt);
                else authError("通讯服务登录失败（" + code + "），请重试");
            }
        }, () -> {
            // The timeout counts only if this attempt is still current and home is not yet shown;
            // bumping the counter drops pending callbacks that check the attempt.
            if (isCurrentAuthAttempt(attempt) && !home) {
                authAttempt++;
                authError("连接通讯服务超时，请重试");
            }
        });
        // INIT_FAILED ends the attempt with an error, while BUSY offers a click on the status line
        // that retries with the same attempt and persist flag.
        if (started == ClientApplication.ImLoginStart.INIT_FAILED) {
            authError("通讯服务初始化失败，请重试");
            return;
        }
        if (started == ClientApplication.ImLoginStart.BUSY) {
            authError("上次通讯登录正在结束，可点击重试");
            status.setFocusable(true);
            status.setOnClickListener(ignored -> {
                busy("正在连接通讯服务…");
                enterIm(saved, attempt, persist);
            });
        }
    }

    /**
     * Applies on Android 13 and later, and only while the permission is missing. The preference
     * flag is written before launching, so the system prompt opens at most once for this
     * preference store; later logins go to the settings hint instead.
     */
    private void requestNotificationsOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state.getBoolean("notification_prompt_shown", false)) {
            maybeShowNotificationSettingsHint();
            return;
        }
        state.edit().putBoolean("notification_prompt_shown", true).apply();
        notificationRequestInFlight = true;
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Shows at most once, and only after the system prompt has already been shown, with the
     * permission still denied, no request in flight, and the activity resumed on the home screen
     * with a session. The flag is saved before the dialog appears.
     */
    private void maybeShowNotificationSettingsHint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || notificationRequestInFlight || !home || client.session == null
                || isFinishing() || isDestroyed()
                || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (!state.getBoolean("notification_prompt_shown", false)
                || state.getBoolean("notification_settings_hint_shown", false)) return;
        state.edit().putBoolean("notification_settings_hint_shown", true).apply();
        new AlertDialog.Builder(this)
                .setTitle("开启来电提醒")
                .setMessage("通知权限关闭时，后台可能看不到接听入口。你可以在系统设置中开启。")
                .setPositiveButton("去设置", (dialog, which) -> {
                    if (!ProfileView.openAppNotificationSettings(this)) {
                        toast("暂时无法打开系统通知设置");
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }

    /**
     * Falls back to the auth form when there is no session. The HomeLayout is built once per auth
     * cycle, together with a friend-application badge observer. That observer ignores updates once
     * the layout has been replaced or the signed-in user differs from the one captured here. Tab
     * pages are built on first visit.
     */
    private void showHome(int index) {
        BusinessApi.Session current = client.session;
        if (current == null) {
            showAuth(false);
            return;
        }
        home = true;
        search = false;
        registering = false;
        root.setBackgroundColor(SURFACE);

        if (homeLayout == null) {
            homeLayout = new HomeLayout(this, this::showHome);
            HomeLayout layout = homeLayout;
            stopFriendApplicationBadge = ContactListView.observeFriendApplicationUnreadCount(
                    this, unread -> {
                        BusinessApi.Session active = client.session;
                        if (homeLayout == layout && active != null
                                && active.userId.equals(current.userId)) {
                            layout.setFriendApplicationUnread(unread);
                        }
                        return Unit.INSTANCE;
                    });
        }
        if (homePages[index] == null) {
            switch (index) {
                case 0 -> homePages[index] = conversations();
                case 1 -> homePages[index] = contacts();
                case 2 -> homePages[index] = MomentsActivity.timeline(this, client.api, current);
                default -> {
                    profile = new ProfileView(this, client.api, current, this::confirmLogout,
                            () -> avatarPicker.launch(new String[] {"image/*"}),
                            client::checkForSoftwareUpdate);
                    homePages[index] = profile;
                }
            }
        }
        // Only the conversations tab (0) and contacts tab (1) get an add button, each opening its
        // own action sheet; tabs 2 and 3 get null.
        View.OnClickListener add = index < 2 ? v -> showHomeActions(index) : null;
        homeLayout.show(index, homePages[index], add);
        // display is skipped when the layout is already the root's child; after search, display
        // removed it, so it is attached again.
        if (homeLayout.getParent() == null) display(homeLayout);
        // The profile page is refreshed each time tab 3 is shown, not just when first built.
        if (index == 3 && profile != null) profile.refreshIfNeeded();
        // While stopped, onStart registers the listener once the activity is visible again.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) listenForUnread();
    }

    /**
     * Search entry on top, with the list taking the remaining height through weight 1.
     */
    private View conversations() {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(HomeLayout.searchEntry(this, this::displaySearch),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ConversationListView list = new ConversationListView(this);
        list.setup(new ChatConversationActionConfig(null, null, null, null, null), null,
                item -> openChat(item.getConversationID(), item.getTitle()));
        container.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        return container;
    }

    /**
     * Adds a broadcast shortcut to the built-in entries; friend and group taps open chats whose
     * IDs use the c2c_ and group_ prefixes.
     */
    private View contacts() {
        ContactListView list = new ContactListView(this);
        list.setBrandedShortcuts(true);
        ChatContactListConfig config = new ChatContactListConfig(true, true, true, true, false)
                .customizeItems(items -> {
                    items.add(new ContactCustomItem("contactList.broadcast", "群发助手", 0,
                            R.drawable.xltx_broadcast, StateFlowKt.MutableStateFlow(0), () -> {
                        BroadcastActivity.open(this);
                        return Unit.INSTANCE;
                    }));
                    return Unit.INSTANCE;
                });
        list.setup(config,
                item -> openChat("c2c_" + item.getUserID(), item.getNickname()),
                item -> openChat("group_" + item.getUserID(), item.getNickname()));
        return list;
    }

    /**
     * Index 0 gets the conversation actions; any other index gets the contact actions.
     */
    private void showHomeActions(int index) {
        if (index == 0) {
            HomeLayout.showActions(this, "发起",
                    new HomeLayout.Action("发起会话", "从好友开始一对一聊天",
                            0xF630, ACCENT, () -> ContactFlowLauncher.showStartSingleChatPage(
                                    this, ContactStore.getShared(), GroupStore.getShared(), id ->
                                            openChat(id, null))),
                    new HomeLayout.Action("群发助手", "同一条文字发给选中的好友或群",
                            0xF79D, ACCENT, () -> BroadcastActivity.open(this)),
                    new HomeLayout.Action("创建群聊", "选择好友创建群组",
                            0xF0883, ACCENT, () -> ContactFlowLauncher.showCreateGroupChatPage(
                                    this, ContactStore.getShared(), GroupStore.getShared(), id ->
                                            openChat(id, null))));
        } else {
            HomeLayout.showActions(this, "联系人",
                    new HomeLayout.Action("添加好友", "按 10 位账号 ID 查找",
                            0xF0067, ACCENT, () -> ContactFlowLauncher.showAddFriendPage(
                                    this, ContactStore.getShared(), GroupStore.getShared())),
                    new HomeLayout.Action("搜索手机号添加好友", "按手机号或昵称查找",
                            0xF0083, ACCENT, this::showMemberSearch),
                    new HomeLayout.Action("添加群聊", "加入已有群组",
                            0xF7C8, ACCENT, () -> ContactFlowLauncher.showAddGroupPage(
                                    this, ContactStore.getShared(), GroupStore.getShared())));
        }
    }

    /**
     * Does nothing if a listener is already registered or no session exists. The owner session is
     * captured so later events can be matched to it. The current total is fetched once so the
     * badge is right before any change event; a failed fetch leaves it as it was.
     */
    private void listenForUnread() {
        BusinessApi.Session owner = client.session;
        if (unreadListener != null || owner == null) return;
        V2TIMConversationListener listener = new V2TIMConversationListener() {
            @Override
            public void onTotalUnreadMessageCountChanged(long count) {
                updateUnread(this, owner, count);
            }
        };
        unreadListener = listener;
        V2TIMManager.getConversationManager().addConversationListener(listener);
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new V2TIMValueCallback<Long>() {
            @Override
            public void onSuccess(Long count) {
                if (count != null) updateUnread(listener, owner, count);
            }

            @Override
            public void onError(int code, String desc) {}
        });
    }

    /**
     * The field is cleared first so events still arriving from this listener fail the identity
     * check in updateUnread.
     */
    private void stopListeningForUnread() {
        V2TIMConversationListener listener = unreadListener;
        unreadListener = null;
        if (listener != null) {
            V2TIMManager.getConversationManager().removeConversationListener(listener);
        }
    }

    /**
     * Moves to the UI thread, then applies the count only if home exists, this listener is still
     * the registered one and the session has the same sdkAppId and userId as when it was
     * registered.
     */
    private void updateUnread(V2TIMConversationListener listener, BusinessApi.Session owner,
            long count) {
        runOnUiThread(() -> {
            BusinessApi.Session active = client.session;
            if (homeLayout != null && unreadListener == listener && active != null
                    && active.sdkAppId == owner.sdkAppId && active.userId.equals(owner.userId)) {
                client.rememberImUnread(count);
                homeLayout.setUnread(count);
            }
        });
    }

    /**
     * The search view replaces home in the root, and back or close returns to the conversations
     * tab. For a message hit, the chat ID comes from the message: a group message uses its target,
     * and a one-to-one message uses the recipient if sent by self, otherwise the sender. For
     * example, a message from u1 gives c2c_u1.
     */
    private void displaySearch() {
        search = true;
        SearchView searchView = new SearchView(this);
        searchView.setup(
                item -> openChat("c2c_" + item.getUserID(), null),
                item -> openChat("group_" + item.getGroupID(), null),
                item -> openChat(item.getConversationID(), null),
                item -> {
                    String id = item.getConversationType() == ConversationType.GROUP
                            ? "group_" + item.getTo()
                            : "c2c_" + (item.isSentBySelf()
                            ? item.getTo() : item.getFrom().getUserID());
                    ChatActivity.open(this, id, null, item);
                    return Unit.INSTANCE;
                },
                () -> {
                    showHome(0);
                    return Unit.INSTANCE;
                });
        display(searchView);
    }

    /**
     * Null or empty IDs open nothing; the Unit return lets it serve Kotlin function callbacks
     * directly.
     */
    private Unit openChat(String conversationId, String title) {
        if (conversationId != null && !conversationId.isEmpty()) {
            ChatActivity.open(this, conversationId, title);
        }
        return Unit.INSTANCE;
    }

    /**
     * The keyword is URL-encoded into the query; an empty keyword or a signed-out state sends
     * nothing, and failures are toasted.
     */
    private void showMemberSearch() {
        EditText query = input("输入手机号或昵称", InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setTitle("查找好友")
                .setView(query)
                .setNegativeButton("取消", null)
                .setPositiveButton("搜索", (dialog, which) -> {
                    String keyword = query.getText().toString().trim();
                    BusinessApi.Session current = client.session;
                    if (keyword.isEmpty() || current == null) return;
                    String path = "/api/v1/members/search?q="
                            + Uri.encode(keyword);
                    run(() -> client.api.get(current, path), this::showSearchResults, this::toast);
                })
                .show();
    }

    /**
     * A missing items array yields no results. Null entries, entries without an ID and the
     * signed-in user are skipped. users and labels are kept parallel so the dialog's index picks
     * the matching user.
     */
    private void showSearchResults(JSONObject response) {
        JSONArray array = response.optJSONArray("items");
        List<JSONObject> users = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject user = array.optJSONObject(i);
            if (user == null) continue;
            String userId = memberId(user);
            if (userId.isEmpty() || client.session == null || userId.equals(client.session.userId)) {
                continue;
            }
            users.add(user);
            labels.add(user.optString("displayName", userId) + " · "
                    + user.optString("phone"));
        }
        if (users.isEmpty()) {
            toast("没有找到匹配的用户");
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("搜索结果")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    JSONObject user = users.get(which);
                    String userId = memberId(user);
                    new AlertDialog.Builder(this)
                            .setTitle(user.optString("displayName", userId))
                            .setMessage("发送好友申请？")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("发送", (ignored, button) -> addFriend(userId))
                            .show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * The isNull check is needed because org.json's optString turns a JSON null into the text
     * "null"; a blank imUserId falls back to regId, or to empty if that is missing.
     */
    private String memberId(JSONObject user) {
        String imUserId = user.isNull("imUserId") ? "" : user.optString("imUserId").trim();
        return imUserId.isEmpty() ? user.optString("regId") : imUserId;
    }

    /**
     * Result code 0 means the request was sent; any other code, or an SDK error, is toasted after
     * moving to the UI thread.
     */
    private void addFriend(String userId) {
        V2TIMFriendAddApplication application = new V2TIMFriendAddApplication(userId);
        application.setAddSource("AddSource_Type_Android");
        V2TIMManager.getFriendshipManager().addFriend(application,
                new V2TIMValueCallback<V2TIMFriendOperationResult>() {
                    @Override
                    public void onSuccess(V2TIMFriendOperationResult result) {
                        runOnUiThread(() -> {
                            if (result.getResultCode() == 0) toast("好友申请已发送");
                            else toast("添加好友失败（" + result.getResultCode() + "）");
                        });
                    }

                    @Override
                    public void onError(int code, String desc) {
                        runOnUiThread(() -> toast("添加好友失败（" + code + "）"));
                    }
                });
    }

    /**
     * logoutIm returning false means logout could not start now; this handler only reports
     * failures, and only while the activity is alive.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定退出当前账号？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> {
                    if (!client.logoutIm(new CompletionHandler() {
                        @Override
                        public void onSuccess() {}

                        @Override
                        public void onFailure(int code, String desc) {
                            if (!isFinishing() && !isDestroyed()) {
                                toast("退出失败（" + code + "），请重试");
                            }
                        }
                    })) {
                        toast("通讯服务正在处理登录状态，请稍后重试");
                    }
                })
                .show();
    }

    /**
     * The root holds exactly one screen at a time.
     */
    private void display(View view) {
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * A null message unlocks the form and clears the text; any other message locks submit and the
     * switch button. A retry click handler left on the status line is removed first.
     */
    private void busy(String message) {
        if (status.isClickable()) {
            status.setOnClickListener(null);
            status.setClickable(false);
            status.setFocusable(false);
        }
        submit.setEnabled(message == null);
        switchForm.setEnabled(message == null);
        status.setTextColor(TEXT);
        status.setText(message == null ? "" : message);
    }

    /**
     * Unlocks the form and shows the message in red.
     */
    private void authError(String message) {
        busy(null);
        status.setTextColor(0xFFA92B2B);
        status.setText(message);
    }

    /**
     * Exceptions become their message, or a generic text when the message is null; both outcomes
     * are dropped if the activity is finishing or destroyed when the UI thread runs them.
     */
    private <T> void run(Callable<T> work, Result<T> success, Result<String> failure) {
        client.worker.execute(() -> {
            try {
                T value = work.call();
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) success.show(value);
                });
            } catch (Exception exception) {
                String message = exception.getMessage();
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        failure.show(message == null ? "请求失败，请重试" : message);
                    }
                });
            }
        });
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setSingleLine(true);
        field.setMinHeight(dp(52));
        return field;
    }

    /**
     * Converts dp to pixels with rounding, so 52 at density 2.75 gives 143.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-method callback used for both the success and failure paths of run.
     */
    private interface Result<T> {
        void show(T value);
    }

    /**
     * Pairs a new session with whether saving it locally succeeded, which decides persist in
     * finishRegistration.
     */
    private static final class RegistrationResult {
        final BusinessApi.Session session;
        final boolean sessionSaved;

        RegistrationResult(BusinessApi.Session session, boolean sessionSaved) {
            this.session = session;
            this.sessionSaved = sessionSaved;
        }
    }
}
