/*
 * Builds a scrolling profile screen in code: a tappable identity card (avatar, name, copyable ID,
 * phone), a settings list, and a logout button, with the caller's callbacks wired to clicks. Every
 * network call goes through submit, which allows one request per view at a time. Requests run on a
 * shared background thread, and the JSON reply comes back on the UI thread only while the activity
 * is alive and the view is attached. The member profile is requested on attach until a reply with
 * a member object arrives. Name and avatar edits go to the business API first and are then
 * mirrored to the IM profile when the IM login matches the session user.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import io.trtc.tuikit.atomicx.R;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ProfileView extends ScrollView {
    private static final String TAG = "XltxProfile";
    private static final int CORAL = 0xFFD34A4B;
    private static final int ACCENT = 0xFF185BB4;
    private static final int BACKGROUND = 0xFFF1F5FA;
    private static final int INK = 0xFF192631;
    private static final int SUBTLE = 0xFF536578;
    /**
     * Static, so every ProfileView instance shares this one worker thread, and requests from all
     * of them run one after another.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();

    private final AppCompatActivity activity;
    private final BusinessApi api;
    private final BusinessApi.Session session;
    private final View profileCard;
    private final View invite;
    private final ImageView avatar;
    private final TextView displayName;
    private final ProgressBar progress;
    /**
     * Set and cleared only on the UI thread by setBusy. While true, submit rejects new requests.
     */
    private boolean busy;
    /**
     * Becomes true only after a /api/v1/me reply that contains a member object, which stops
     * refreshIfNeeded from fetching again.
     */
    private boolean profileLoaded;

    /**
     * Builds the whole view tree at once. logout, avatarPicker and updateChecker are only run from
     * click handlers, so the picked image must come back through acceptAvatar.
     */
    public ProfileView(AppCompatActivity activity, BusinessApi api, BusinessApi.Session session,
                Runnable logout, Runnable avatarPicker, Runnable updateChecker) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.session = session;
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setBackgroundColor(BACKGROUND);

        LinearLayout root = column();
        root.setClipToPadding(false);
        root.setPadding(0, dp(12), 0, dp(16));
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Declared as a View but created as a LinearLayout, hence the casts when children are
        // added. setBusy disables it while a request runs.
        profileCard = new LinearLayout(activity);
        ((LinearLayout) profileCard).setGravity(Gravity.CENTER_VERTICAL);
        profileCard.setPadding(dp(18), dp(18), dp(14), dp(18));
        profileCard.setBackgroundColor(Color.WHITE);
        profileCard.setForeground(pressFeedback(0));
        profileCard.setFocusable(true);
        profileCard.setOnClickListener(value -> showProfileEditor(avatarPicker));
        LinearLayout.LayoutParams cardLayout = rowSize();
        cardLayout.bottomMargin = dp(6);
        root.addView(profileCard, cardLayout);

        avatar = new ImageView(activity);
        avatar.setBackground(rounded(BACKGROUND, 15));
        avatar.setClipToOutline(true);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setImageResource(R.drawable.xltx_blue_mark);
        avatar.setContentDescription("我的头像");
        ((LinearLayout) profileCard).addView(avatar, new LinearLayout.LayoutParams(dp(62), dp(62)));

        LinearLayout identity = column();
        LinearLayout.LayoutParams identityLayout = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f);
        identityLayout.setMarginStart(dp(14));
        ((LinearLayout) profileCard).addView(identity, identityLayout);

        // An empty session display name shows the fixed placeholder until the server reply
        // supplies a real one.
        displayName = label(session.displayName.isEmpty() ? "云帆用户" : session.displayName,
                20, INK);
        displayName.setTypeface(Typeface.DEFAULT_BOLD);
        displayName.setSingleLine();
        displayName.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(displayName);
        // Prefer the registration id; fall back to the IM user id.
        String regId = session.regId.isEmpty() ? session.userId : session.regId;
        // When both regId and userId are empty, no ID row is added at all.
        if (!regId.isEmpty()) {
            LinearLayout copy = new LinearLayout(activity);
            copy.setGravity(Gravity.CENTER_VERTICAL);
            copy.setPadding(0, dp(2), dp(8), dp(2));
            copy.setForeground(pressFeedback(6));
            copy.setFocusable(true);
            copy.setOnClickListener(value -> copy("账号 ID", regId));
            TextView regIdView = label("ID " + regId, 13, SUBTLE);
            regIdView.setSingleLine();
            regIdView.setEllipsize(TextUtils.TruncateAt.END);
            // Zero width with weight 1 lets a long ID ellipsize while the 12dp copy icon keeps its
            // size.
            copy.addView(regIdView, new LinearLayout.LayoutParams(
                    0, LayoutParams.WRAP_CONTENT, 1f));
            ImageView copyIcon = icon(io.trtc.tuikit.chat.app.R.drawable.xltx_profile_copy);
            copyIcon.setColorFilter(SUBTLE);
            LinearLayout.LayoutParams copyIconLayout = new LinearLayout.LayoutParams(dp(12), dp(12));
            copyIconLayout.setMarginStart(dp(4));
            copy.addView(copyIcon, copyIconLayout);
            LinearLayout.LayoutParams copyLayout = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            copyLayout.topMargin = dp(6);
            identity.addView(copy, copyLayout);
        }
        if (!session.phone.isEmpty()) {
            TextView phone = label(session.phone, 12, SUBTLE);
            phone.setSingleLine();
            phone.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams phoneLayout = rowSize();
            phoneLayout.topMargin = dp(8);
            identity.addView(phone, phoneLayout);
        }
        LinearLayout.LayoutParams cardChevronLayout = new LinearLayout.LayoutParams(dp(24), dp(24));
        cardChevronLayout.setMarginStart(dp(6));
        ((LinearLayout) profileCard).addView(icon(io.trtc.tuikit.chat.app.R.drawable.xltx_profile_chevron), cardChevronLayout);

        addSectionTitle(root, "设置");
        // Only the invite row is kept in a field so setBusy can disable it; the other rows stay
        // clickable during a request.
        invite = addSettingsRow(root, "邀请好友", "邀请码", this::showInvite);
        addSettingsRow(root, "钱包", "", () -> new WalletScreens(activity).show());
        addSettingsRow(root, "软件更新", "", updateChecker);
        addSettingsRow(root, "通知设置", "", this::openNotificationSettings);

        addSectionTitle(root, "账号");
        TextView logoutButton = label("退出登录", 15, CORAL);
        logoutButton.setGravity(Gravity.CENTER);
        logoutButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        logoutButton.setMinimumHeight(dp(50));
        logoutButton.setBackgroundColor(Color.WHITE);
        logoutButton.setForeground(pressFeedback(0));
        logoutButton.setFocusable(true);
        logoutButton.setOnClickListener(value -> logout.run());
        root.addView(logoutButton, rowSize());

        // Hidden until setBusy(true) shows it.
        progress = new ProgressBar(activity);
        LinearLayout.LayoutParams progressLayout = new LinearLayout.LayoutParams(dp(24), dp(24));
        progressLayout.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.topMargin = dp(14);
        root.addView(progress, progressLayout);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach. The profileLoaded check inside stops repeat fetches, and this call
        // comes after super so that visible() in submit sees the view as attached.
        refreshIfNeeded();
    }

    /**
     * If submit rejects the call because another request is running, nothing is fetched and
     * profileLoaded stays false, so the next attach tries again.
     */
    void refreshIfNeeded() {
        if (profileLoaded) {
            return;
        }
        submit(() -> {
            try {
                return api.get(session, "/api/v1/me");
            } catch (Exception error) {
                // Only exception class names and the HTTP status are logged, not messages. The
                // exception is rethrown so submit still shows its toast.
                Throwable cause = error.getCause();
                String status = error instanceof BusinessApi.Failure
                        ? ", status=" + ((BusinessApi.Failure) error).status : "";
                Log.w(TAG, "GET /api/v1/me failed: " + error.getClass().getSimpleName()
                        + (cause != null ? ", cause=" + cause.getClass().getSimpleName() : "")
                        + status);
                throw error;
            }
        }, payload -> {
            JSONObject member = payload.optJSONObject("member");
            // profileLoaded is left false here, so the fetch is repeated on the next attach.
            if (member == null) {
                Log.w(TAG, "GET /api/v1/me response missing member");
                return;
            }
            String name = member.optString("displayName", "").trim();
            // A blank server name keeps whatever label is already shown.
            if (!name.isEmpty()) {
                displayName.setText(name);
            }
            // An absent or empty faceUrl makes loadAvatar fall back to the default mark.
            loadAvatar(member.optString("faceUrl", ""));
            profileLoaded = true;
        });
    }

    private void openNotificationSettings() {
        if (!openAppNotificationSettings(activity)) {
            toast("暂时无法打开系统通知设置");
        }
    }

    /**
     * Static so it can be used without a view. On API 26+ it tries the per-app notification page
     * first, then the app details page. It returns false only when neither activity could be
     * started.
     */
    static boolean openAppNotificationSettings(Context context) {
        String packageName = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName));
                return true;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Fall back to the application's system settings page.
            }
        }
        try {
            context.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private void showProfileEditor(Runnable avatarPicker) {
        new AlertDialog.Builder(activity)
                .setTitle("编辑资料")
                .setItems(new String[]{"换头像", "改昵称"}, (dialog, which) -> {
                    if (which == 0) {
                        avatarPicker.run();
                    } else {
                        showNameEditor();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void showNameEditor() {
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine();
        // This limit counts UTF-16 chars, while Save counts code points (at most 20). For example,
        // 20 emoji of two chars each fill exactly 40 chars and pass both checks.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        input.setText(displayName.getText());
        input.setSelection(input.length());
        LinearLayout container = new LinearLayout(activity);
        container.setPadding(dp(20), 0, dp(20), 0);
        container.addView(input, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        AlertDialog nameDialog = new AlertDialog.Builder(activity)
                .setTitle("修改昵称")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        // Replace the positive button handler so invalid input keeps the dialog open.
        nameDialog.setOnShowListener(shown -> nameDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    // Trimmed first, so an input of only spaces counts as empty and gets the
                    // "please enter" error.
                    String value = input.getText().toString().trim();
                    if (value.isEmpty() || value.codePointCount(0, value.length()) > 20) {
                        input.setError(value.isEmpty() ? "请输入昵称" : "昵称最多20个字");
                        return;
                    }
                    // The dialog closes before the request. If submit rejects the call because
                    // another request is running, nothing is sent.
                    nameDialog.dismiss();
                    submit(() -> api.patch(session, "/api/v1/me", new JSONObject()
                            .put("displayName", value)), resultValue -> {
                                // The label and IM nickname change only after the PATCH succeeds;
                                // on failure submit shows a toast instead.
                                displayName.setText(value);
                                updateImProfile(value, null);
                                toast("昵称已保存");
                            });
                }));
        nameDialog.show();
    }

    /**
     * Entry point for the picker result; a null uri is ignored. The image is uploaded as a single
     * multipart part named "file" with no other fields.
     */
    public void acceptAvatar(Uri uri) {
        if (uri == null) {
            return;
        }
        submit(() -> api.multipart(session, "/api/v1/me/avatar", Collections.emptyMap(),
                "file", Collections.singletonList(uri)), result -> {
            String faceUrl = result.optString("faceUrl", "").trim();
            // A reply without faceUrl counts as a failure even though the request itself
            // succeeded.
            if (faceUrl.isEmpty()) {
                toast("头像保存失败，请重试");
                return;
            }
            loadAvatar(faceUrl);
            updateImProfile(null, faceUrl);
            toast("头像已保存");
        });
    }

    private void showInvite() {
        // The code is fetched on every tap, so the dialog always shows the server's current value.
        submit(() -> api.get(session, "/api/v1/me/invite"), payload -> {
            String code = payload.optString("inviteCode", "").trim();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle("邀请码")
                    .setMessage(code.isEmpty() ? "暂未分配邀请码" : code)
                    .setNegativeButton("关闭", null);
            // Copy is offered only when a code exists.
            if (!code.isEmpty()) {
                dialog.setPositiveButton("复制", (value, which) -> copy("邀请码", code));
            }
            dialog.show();
        });
    }

    // Only HTTPS URLs with a host are loaded; anything else shows the default mark.
    private void loadAvatar(String rawUrl) {
        Uri uri = Uri.parse(rawUrl);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            // Clearing cancels any pending Glide load for this view, so a late image cannot
            // overwrite the default mark.
            Glide.with(activity).clear(avatar);
            avatar.setImageResource(R.drawable.xltx_blue_mark);
            return;
        }
        Glide.with(activity).load(rawUrl)
                .placeholder(R.drawable.xltx_blue_mark)
                .error(R.drawable.xltx_blue_mark)
                .centerCrop()
                .into(avatar);
    }

    // Syncs the IM profile only when the IM login belongs to this session.
    private void updateImProfile(String nickname, String faceUrl) {
        V2TIMManager im = V2TIMManager.getInstance();
        if (!session.userId.equals(im.getLoginUser())) {
            return;
        }
        // Only the non-null argument is set on the info object, so a nickname-only call sets no
        // face URL.
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        if (nickname != null) {
            info.setNickname(nickname);
        }
        if (faceUrl != null) {
            info.setFaceUrl(faceUrl);
        }
        // Success is silent. On error the business save has already succeeded, so the toast only
        // says chat data will sync later, and it appears only while the screen is still visible.
        im.setSelfInfo(info, new V2TIMCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String description) {
                activity.runOnUiThread(() -> {
                    if (visible()) {
                        toast("资料已保存，聊天资料稍后同步");
                    }
                });
            }
        });
    }

    /**
     * Consumer of a successful reply, always called on the UI thread.
     */
    private interface ReplyHandler {
        void accept(JSONObject payload);
    }

    /**
     * Runs request on NETWORK and passes its result to handler on the UI thread. Failures become a
     * toast of the exception message. Calls made while busy or not visible are dropped silently.
     */
    private void submit(Callable<JSONObject> request, ReplyHandler handler) {
        if (busy || !visible()) {
            return;
        }
        // Busy is set before the task is queued, so a second tap on the UI thread is rejected even
        // before the worker starts.
        setBusy(true);
        NETWORK.execute(() -> {
            try {
                JSONObject result = request.call();
                activity.runOnUiThread(() -> {
                    // Busy is cleared even when the view is gone, so a view that is attached again
                    // is not left disabled.
                    setBusy(false);
                    if (visible()) {
                        handler.accept(result);
                    }
                });
            } catch (Exception error) {
                // A null or empty exception message falls back to the generic retry text.
                String message = error.getMessage();
                activity.runOnUiThread(() -> {
                    setBusy(false);
                    if (visible()) {
                        toast(message == null || message.isEmpty() ? "请求失败，请稍后重试" : message);
                    }
                });
            }
        });
    }

    private boolean visible() {
        // All three checks are needed: a finishing or destroyed activity, or a detached view, must
        // not receive dialogs, toasts or view updates.
        return !activity.isFinishing() && !activity.isDestroyed() && isAttachedToWindow();
    }

    /**
     * Only the profile card and invite row are disabled; the wallet, update, notification and
     * logout rows stay active.
     */
    private void setBusy(boolean value) {
        busy = value;
        profileCard.setEnabled(!value);
        invite.setEnabled(!value);
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    private void copy(String label, String value) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service, nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            toast("已复制" + label);
        }
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private void addSectionTitle(LinearLayout root, String value) {
        TextView title = label(value, 13, SUBTLE);
        title.setPadding(dp(16), dp(10), dp(16), dp(8));
        root.addView(title, rowSize());
    }

    /**
     * The value label is added even for an empty string, so every row has the same child layout.
     * The row is returned so callers can keep it.
     */
    private View addSettingsRow(LinearLayout root, String title, String value, Runnable click) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(54));
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        row.setBackgroundColor(Color.WHITE);
        row.setForeground(pressFeedback(0));
        row.setFocusable(true);
        row.setOnClickListener(clicked -> click.run());
        row.addView(label(title, 16, INK), new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(label(value, 14, SUBTLE));
        LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(dp(18), dp(18));
        arrowLayout.setMarginStart(dp(4));
        row.addView(icon(io.trtc.tuikit.chat.app.R.drawable.xltx_profile_chevron), arrowLayout);
        LinearLayout.LayoutParams rowLayout = rowSize();
        rowLayout.bottomMargin = dp(8);
        root.addView(row, rowLayout);
        return row;
    }

    private ImageView icon(int resource) {
        ImageView image = new ImageView(activity);
        image.setImageResource(resource);
        // Icons are decorative; the surrounding rows carry the text for accessibility.
        image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static LinearLayout.LayoutParams rowSize() {
        return new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Light black ripple masked by a white rounded shape, so the press effect follows the corners.
     * cornerDp 0 gives a plain rectangle.
     */
    private RippleDrawable pressFeedback(int cornerDp) {
        return new RippleDrawable(ColorStateList.valueOf(0x16000000),
                null, rounded(Color.WHITE, cornerDp));
    }

    private TextView label(String value, int textSp, int textColor) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(textSp);
        view.setTextColor(textColor);
        view.setIncludeFontPadding(false);
        return view;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // For example, 12dp at density 2.75 gives 33 px after rounding.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
