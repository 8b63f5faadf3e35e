/*
 * Builds a one-to-one or group chat screen in code around a ChatPageView, adding a custom header,
 * a full-screen details overlay and voice calling. onCreate turns the conversation ID into either
 * a peer ID or a group ID, configures the message list and input bar, and then loads the profile
 * to refine the header. The details overlay is stacked on the same FrameLayout as the chat, and a
 * non-null `details` field is the only marker that it is open; back handling and the
 * member-profile callbacks both check it. Voice calls go through requestVoiceCall, which checks
 * the session, the lifecycle and the dialing and requestingMicrophone flags before it asks for the
 * microphone and dials through TUICallKit.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.call.CallMediaType;
import io.trtc.tuikit.atomicxcore.api.contact.ContactInfo;
import io.trtc.tuikit.atomicxcore.api.contact.ContactOnlineStatus;
import io.trtc.tuikit.atomicxcore.api.contact.ContactStore;
import io.trtc.tuikit.atomicxcore.api.contact.GetContactInfoCompletionHandler;
import io.trtc.tuikit.atomicxcore.api.group.GetGroupInfoCompletionHandler;
import io.trtc.tuikit.atomicxcore.api.group.GroupInfo;
import io.trtc.tuikit.atomicxcore.api.group.GroupMember;
import io.trtc.tuikit.atomicxcore.api.group.GroupMemberRole;
import io.trtc.tuikit.atomicxcore.api.group.GroupStore;
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo;
import io.trtc.tuikit.chat.app.R;
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.C2CChatSettingConfig;
import io.trtc.tuikit.chat.uikit.components.chatsetting.config.GroupChatSettingConfig;
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermission;
import io.trtc.tuikit.chat.uikit.components.chatsetting.permission.GroupPermissionManager;
import io.trtc.tuikit.chat.uikit.components.chatsetting.ui.C2CChatSettingView;
import io.trtc.tuikit.chat.uikit.components.chatsetting.ui.GroupChatSettingView;
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.ChatMessageInputConfig;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputAppearance;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputButtonAppearance;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputFieldAppearance;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputFill;
import io.trtc.tuikit.chat.uikit.components.messageinput.config.MessageInputMorePanelAppearance;
import io.trtc.tuikit.chat.uikit.components.messageinput.data.MessageInputMenuAction;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageBubbleAppearance;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageBubbleBackground;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.MessageBubbleCornerRadius;
import io.trtc.tuikit.chat.uikit.components.messagelist.utils.CallStreamMediaType;
import io.trtc.tuikit.chat.uikit.pages.ChatPageView;

import java.util.Collections;
import java.util.List;

public final class ChatActivity extends AppCompatActivity {
    /**
     * Intent extra keys written by open() and read back in onCreate, so both sides must use these
     * same constants.
     */
    private static final String EXTRA_CONVERSATION_ID = "conversationID";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_LOCATE_MESSAGE = "locateMessage";

    /**
     * ARGB colors shared by the header, the bubbles, the input bar and the details overlay.
     */
    private static final int INK = 0xFF192631;
    private static final int ACCENT = 0xFF185BB4;
    private static final int CANVAS = 0xFFEAF1F8;
    private static final int CHROME = 0xFFF1F5FA;
    private static final int OUTGOING_BUBBLE = 0xFFD6E8FC;

    private ClientApplication client;
    /**
     * Once onCreate passes its checks, exactly one of peerId and groupId is non-null, and every
     * method tests peerId != null to tell a one-to-one chat from a group.
     */
    private String peerId;
    private String groupId;
    /**
     * Heading text that the typing callback restores when the peer stops typing, and that
     * updateHeader may replace with the loaded profile name when titleProvided is false.
     */
    private String title;
    private boolean titleProvided;
    /**
     * The two flags keep a second call or a second permission prompt from starting while one is in
     * progress; each is cleared only on the UI thread, inside its own callback.
     */
    private boolean dialing;
    private boolean requestingMicrophone;
    private ChatPageView chatPage;
    private GroupInviteCards groupInvites;
    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. The callback clears requestingMicrophone first so that
     * a later attempt is not blocked, then dials if permission was granted or shows a toast if it
     * was denied.
     */
    private final ActivityResultLauncher<String> requestMicrophone = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                requestingMicrophone = false;
                if (granted) dialPeer();
                else Toast.makeText(this, "\u8bf7\u5141\u8bb8\u4f7f\u7528\u9ea6\u514b\u98ce\u540e\u518d\u62e8\u6253\u8bed\u97f3\u901a\u8bdd", Toast.LENGTH_SHORT).show();
            });
    /**
     * Root container; `chat` always sits in it, and `details` is added on top of it only while the
     * overlay is open.
     */
    private FrameLayout screen;
    private LinearLayout chat;
    private LinearLayout details;
    private TextView heading;
    private TextView subtitle;

    /**
     * Same as the four-argument overload, without a message to scroll to.
     */
    public static void open(Activity from, String conversationId, String displayName) {
        open(from, conversationId, displayName, null);
    }

    public static void open(Activity from, String conversationId, String displayName, MessageInfo target) {
        Intent intent = new Intent(from, ChatActivity.class)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                .putExtra(EXTRA_TITLE, displayName);
        // The extra is added only when a target exists, so onCreate reads null and opens the
        // conversation at its normal position.
        if (target != null) intent.putExtra(EXTRA_LOCATE_MESSAGE, target);
        from.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        client = (ClientApplication) getApplication();
        // If requireSession returns false, onCreate stops before building any views or registering
        // the back callback, so fields such as chatPage stay null.
        if (!client.requireSession(this)) return;

        String conversationId = getIntent().getStringExtra(EXTRA_CONVERSATION_ID);
        if (TextUtils.isEmpty(conversationId)) { finish(); return; }
        // ConversationIDUtil decides the kind of chat; if neither helper returns an ID, the format
        // is not recognised and the activity closes.
        peerId = ConversationIDUtil.INSTANCE.userIdOrNull(conversationId);
        groupId = ConversationIDUtil.INSTANCE.groupIdOrNull(conversationId);
        if (peerId == null && groupId == null) { finish(); return; }
        title = getIntent().getStringExtra(EXTRA_TITLE);
        // A one-to-one title that merely repeats the user or conversation ID counts as absent,
        // so the loaded profile name may replace it.
        titleProvided = !TextUtils.isEmpty(title)
                && (peerId == null || (!TextUtils.equals(title, peerId)
                        && !TextUtils.equals(title, conversationId)));
        // Without a usable title, the header shows the raw ID until loadHeaderProfile supplies a
        // name.
        if (!titleProvided) title = peerId != null ? peerId : groupId;

        // The window draws edge to edge, so the insets listener below must supply the system bar
        // padding; the light-bar flags keep the bar icons dark on the light CHROME background.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(true);

        screen = new FrameLayout(this);
        screen.setBackgroundColor(CHROME);
        chat = column();
        chat.setBackgroundColor(CHROME);
        screen.addView(chat, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = buildHeader();
        chat.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        View headerDivider = new View(this);
        headerDivider.setBackgroundColor(0xFFD9E2EE);
        chat.addView(headerDivider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

        // The top inset goes into the header's padding so that its background runs under the
        // status bar, while the side and bottom insets pad the whole column. With a 24px top
        // inset, for example, the header's top padding is 24 + dp(4).
        ViewCompat.setOnApplyWindowInsetsListener(chat, (view, windowInsets) -> {
            Insets safe = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            header.setPadding(dp(8), safe.top + dp(4), dp(8), dp(4));
            view.setPadding(safe.left, 0, safe.right, safe.bottom);
            return windowInsets;
        });

        // Every constructor argument is null; the integrations and setters below then change only
        // the options this screen needs.
        ChatMessageListConfig messageConfig = new ChatMessageListConfig(
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null, null,
                null, null, null, null);
        // The invite cards and red packets both register themselves on the same messageConfig,
        // before the styling setters are applied.
        groupInvites = new GroupInviteCards(client);
        groupInvites.configure(messageConfig);
        ChatRedPackets redPackets = new ChatRedPackets(this, peerId, groupId);
        redPackets.configure(messageConfig);
        messageConfig.setDefaultBackgroundColor(CANVAS);
        messageConfig.setBubbleTextColor(INK);
        messageConfig.setAvatarSpacing(8);
        messageConfig.setCellSpacing(8);
        // Outgoing bubbles have a top-end radius of 5 and a top-start radius of 12, and incoming
        // bubbles have the reverse, so the sharper corner is on the sender's side; bubble() keeps
        // both bottom corners at 12.
        messageConfig.setOwnBubbleAppearance(bubble(OUTGOING_BUBBLE, 12, 5));
        messageConfig.setIncomingBubbleAppearance(bubble(0xFFFFFFFF, 5, 12));
        messageConfig.setEnableGroupCalls(false);
        // Tapping a call record redials only in a one-to-one chat and only for a voice record; the
        // listener returns true for every call message, including the ones it ignores.
        messageConfig.setCallMessageClickListener(context -> {
            if (peerId != null && context.getCallModel().getStreamMediaType()
                    == CallStreamMediaType.VOICE) {
                requestVoiceCall();
            }
            return true;
        });

        // The third argument is groupId == null, so it is true only for one-to-one chats; all
        // other arguments are left null or false.
        ChatMessageInputConfig inputConfig = new ChatMessageInputConfig(
                null, null, groupId == null, false, null,
                null, null, null, null, null, null);
        inputConfig.setAppearance(inputAppearance());
        // Adds a red-packet action and replaces only the click handler of the stock audio-call
        // action with requestVoiceCall; the ID, title, icon and flags are copied unchanged.
        inputConfig.customizeActions(editor -> {
            editor.add(new MessageInputMenuAction("xltx.redPacket", "\u7ea2\u5305",
                    R.drawable.xltx_packet, false, () -> {
                        redPackets.compose();
                        return kotlin.Unit.INSTANCE;
                    }, false));
            editor.replace("messageInput.audioCall", action -> action.copy(
                    action.getID(), action.getTitle(), action.getIconResID(),
                    action.getDangerous(), () -> {
                        requestVoiceCall();
                        return kotlin.Unit.INSTANCE;
                    }, action.getShowRedDot()));
            return kotlin.Unit.INSTANCE;
        });

        // IntentCompat reads the parcelable in a way that works on every API level; it returns
        // null when open() was called without a target.
        MessageInfo targetMessage = IntentCompat.getParcelableExtra(
                getIntent(), EXTRA_LOCATE_MESSAGE, MessageInfo.class);
        chatPage = new ChatPageView(this);
        // While the peer is typing, the heading shows an indicator and then goes back to `title`,
        // which is why updateHeader keeps `title` in step with the loaded name. The other two
        // callbacks ignore their values.
        chatPage.setup(conversationId, targetMessage, messageConfig, inputConfig,
                typing -> { heading.setText(typing ? "\u5bf9\u65b9\u6b63\u5728\u8f93\u5165\u2026" : title); return kotlin.Unit.INSTANCE; },
                value -> kotlin.Unit.INSTANCE, messageText -> kotlin.Unit.INSTANCE);
        // Zero height with weight 1 lets the chat page fill all the space below the header and the
        // one-pixel divider.
        chat.addView(chatPage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        setContentView(screen);
        // Called after the views exist, because its callbacks write to heading and subtitle.
        loadHeaderProfile();

        // Back first closes the details overlay, then leaves multi-select mode, and only then
        // finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (details != null) { closeDetails(); return; }
                if (chatPage.isInMultiSelectMode()) { chatPage.exitMultiSelectMode(); return; }
                finish();
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The session is checked again on every resume, except while the activity is already
        // finishing.
        if (!isFinishing()) client.requireSession(this);
    }

    private LinearLayout buildHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), dp(4), dp(8), dp(4));
        header.setBackgroundColor(CHROME);
        ImageButton back = headerButton(io.trtc.tuikit.chat.uikit.R.drawable.uikit_ic_back,
                "\u8fd4\u56de", INK);
        // The header's back button goes through the dispatcher, so it follows the same order as
        // system back.
        back.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout center = column();
        center.setGravity(Gravity.CENTER);
        center.setPadding(dp(8), 0, dp(8), 0);
        heading = headerText(title, 18, INK, "sans-serif-medium");
        heading.setGravity(Gravity.CENTER);
        // The subtitle starts visible only for groups; in a one-to-one chat it stays hidden until
        // a non-empty status label arrives.
        subtitle = headerText(groupId == null ? "" : "\u7fa4\u804a", 11, 0xFF536578, "sans-serif");
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setVisibility(groupId == null ? View.GONE : View.VISIBLE);
        center.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        subtitleLayout.topMargin = dp(2);
        center.addView(subtitle, subtitleLayout);
        header.addView(center, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        ImageButton info = headerButton(R.drawable.xltx_chat_more, "\u804a\u5929\u4fe1\u606f", INK);
        info.setOnClickListener(view -> showDetails());
        header.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return header;
    }

    /**
     * For a group, only the group name is taken and the subtitle keeps the group label; for a
     * peer, the nickname and online status are taken. Failures are ignored and the header keeps
     * its current text. Results go through runOnUiThread before any view is touched.
     */
    private void loadHeaderProfile() {
        if (peerId == null) {
            GroupStore.getShared().getGroupInfo(groupId, new GetGroupInfoCompletionHandler() {
                @Override public void onSuccess(GroupInfo group) {
                    runOnUiThread(() -> updateHeader(group.getGroupName(), "\u7fa4\u804a"));
                }
                @Override public void onFailure(int code, String message) { }
            });
            return;
        }
        ContactStore.getShared().getContactInfo(Collections.singletonList(peerId),
                new GetContactInfoCompletionHandler() {
            @Override public void onSuccess(List<ContactInfo> values) {
                // An empty result leaves the header unchanged.
                if (values.isEmpty()) return;
                ContactInfo contact = values.get(0);
                ContactOnlineStatus status = contact.getOnlineStatus();
                // Any status other than ONLINE or OFFLINE gives an empty label, which updateHeader
                // turns into a hidden subtitle.
                String label = status == ContactOnlineStatus.ONLINE ? "\u5728\u7ebf"
                        : status == ContactOnlineStatus.OFFLINE ? "\u79bb\u7ebf" : "";
                runOnUiThread(() -> updateHeader(contact.getNickname(), label));
            }
            @Override public void onFailure(int code, String message) { }
        });
    }

    private void updateHeader(String profileName, String statusLabel) {
        // A profile result can arrive after the activity has closed; this check drops it in that
        // case.
        if (isFinishing() || isDestroyed()) return;
        // The name replaces the title only when the caller gave no usable title and the name is
        // not just the peer ID. For example, if the nickname is empty, the heading keeps showing
        // peerId. The subtitle is updated in every case.
        if (!titleProvided && !TextUtils.isEmpty(profileName)
                && !TextUtils.equals(profileName, peerId)) {
            title = profileName;
            heading.setText(profileName);
        }
        subtitle.setText(statusLabel);
        subtitle.setVisibility(TextUtils.isEmpty(statusLabel) ? View.GONE : View.VISIBLE);
    }

    private void showDetails() {
        // Refuses to stack a second overlay, and stays closed while messages are being
        // multi-selected.
        if (details != null || chatPage.isInMultiSelectMode()) return;
        // Hides the keyboard and clears focus so the input field does not keep the IME open behind
        // the overlay.
        View focused = getCurrentFocus();
        if (focused != null) {
            WindowCompat.getInsetsController(getWindow(), focused).hide(WindowInsetsCompat.Type.ime());
            focused.clearFocus();
        }
        details = column();
        details.setBackgroundColor(CANVAS);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);

        LinearLayout detailHeader = new LinearLayout(this);
        detailHeader.setGravity(Gravity.CENTER_VERTICAL);
        detailHeader.setBackgroundColor(CHROME);
        ImageButton back = headerButton(io.trtc.tuikit.chat.uikit.R.drawable.uikit_ic_back,
                "\u8fd4\u56de", INK);
        back.setOnClickListener(view -> closeDetails());
        detailHeader.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        detailHeader.addView(headerText(peerId == null ? "\u7fa4\u804a\u8d44\u6599" : "\u804a\u5929\u4fe1\u606f",
                17, INK, "sans-serif-medium"), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        details.addView(detailHeader, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));

        if (peerId != null) {
            C2CChatSettingConfig detailConfig = new C2CChatSettingConfig();
            detailConfig.setShowVideoCall(false);
            C2CChatSettingView settings = new C2CChatSettingView(this);
            // Callbacks in order: the first closes the overlay, the second closes it and then
            // starts a voice call, and the last finishes the whole activity.
            settings.setup(peerId, () -> { closeDetails(); return kotlin.Unit.INSTANCE; },
                    () -> { closeDetails(); requestVoiceCall(); return kotlin.Unit.INSTANCE; },
                    null, () -> { finish(); return kotlin.Unit.INSTANCE; }, detailConfig);
            details.addView(settings, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } else {
            GroupChatSettingView settings = new GroupChatSettingView(this);
            settings.setOnShareGroupCard(() -> {
                groupInvites.share(this, groupId);
                return kotlin.Unit.INSTANCE;
            });
            settings.setOnReviewGroupCards(() -> {
                groupInvites.showApprovals(this, groupId);
                return kotlin.Unit.INSTANCE;
            });
            // Tapping a member opens the profile dialog, and the last callback finishes the
            // activity, just as in the one-to-one branch.
            settings.setup(groupId, member -> {
                showGroupMemberProfile(member);
                return kotlin.Unit.INSTANCE;
            }, () -> { finish(); return kotlin.Unit.INSTANCE; }, new GroupChatSettingConfig());
            details.addView(settings, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        // Unlike the chat column, the overlay pads all four sides with the insets, because its own
        // header sits inside that padding.
        ViewCompat.setOnApplyWindowInsetsListener(details, (view, windowInsets) -> {
            Insets safe = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return windowInsets;
        });
        screen.addView(details, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // INVISIBLE, unlike GONE, keeps the chat laid out underneath, so closeDetails only has to
        // make it visible again.
        chat.setVisibility(View.INVISIBLE);
        // Asks for insets again so that the listener pads the newly added overlay right away.
        ViewCompat.requestApplyInsets(details);
    }

    /**
     * Captures the current session so that the callbacks can detect a session change during the
     * fetch. Both callbacks drop their result if the activity is closing, the overlay has closed,
     * or the session is no longer the same object; success also requires that the returned group
     * ID match.
     */
    private void showGroupMemberProfile(GroupMember member) {
        BusinessApi.Session session = client.session;
        if (session == null || groupId == null) return;
        GroupStore.getShared().getGroupInfo(groupId, new GetGroupInfoCompletionHandler() {
            @Override public void onSuccess(GroupInfo group) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || details == null || client.session != session
                            || !groupId.equals(group.getGroupID())) return;
                    // A missing group type or own role is treated as a denial, just like a failed
                    // permission check.
                    if (group.getGroupType() == null || group.getSelfRole() == null
                            || !GroupPermissionManager.INSTANCE.canPerformAction(
                                    group.getGroupType(), group.getSelfRole(),
                                    GroupPermission.GET_GROUP_MEMBER_INFO)) {
                        Toast.makeText(ChatActivity.this,
                                "\u4ec5\u7fa4\u4e3b\u548c\u7ba1\u7406\u5458\u53ef\u67e5\u770b\u6210\u5458\u8d44\u6599", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The display name falls back from the name card to the nickname and then to
                    // the user ID.
                    String displayName = member.getNameCard();
                    if (TextUtils.isEmpty(displayName)) displayName = member.getNickname();
                    if (TextUtils.isEmpty(displayName)) displayName = member.getUserID();
                    GroupMemberRole role = member.getRole();
                    // Any role other than OWNER or ADMIN gets the ordinary member label.
                    String roleLabel = role == GroupMemberRole.OWNER ? "\u7fa4\u4e3b"
                            : role == GroupMemberRole.ADMIN ? "\u7ba1\u7406\u5458" : "\u7fa4\u6210\u5458";
                    new AlertDialog.Builder(ChatActivity.this)
                            .setTitle(displayName)
                            .setMessage(roleLabel + "\n\u8d26\u53f7 ID " + member.getUserID())
                            .setPositiveButton("\u5173\u95ed", null)
                            .show();
                });
            }
            @Override public void onFailure(int code, String message) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || details == null
                            || client.session != session) return;
                    Toast.makeText(ChatActivity.this, "\u6682\u65f6\u65e0\u6cd5\u67e5\u770b\u6210\u5458\u8d44\u6599\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
                            Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Clearing `details` allows showDetails to run again and makes back leave the chat; the
     * profile is reloaded so the header reflects any changes made in the settings.
     */
    private void closeDetails() {
        screen.removeView(details);
        details = null;
        chat.setVisibility(View.VISIBLE);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(true);
        loadHeaderProfile();
    }

    /**
     * One toolButton instance fills three button slots, so a change to it affects all three.
     */
    private MessageInputAppearance inputAppearance() {
        MessageInputButtonAppearance toolButton = new MessageInputButtonAppearance(44, 44, 23, null, null, INK,
                null, null, null, null, null, null);
        return new MessageInputAppearance(
                new MessageInputFill.Color(CHROME), true,
                new MessageInputFieldAppearance(new MessageInputFill.Color(0xFFFFFFFF),
                        11, 42, 12, INK, 0xFF536578, "\u8f93\u5165\u6d88\u606f"),
                toolButton,
                toolButton,
                toolButton,
                new MessageInputButtonAppearance(null, 44, null, 10,
                        new MessageInputFill.Color(ACCENT), 0xFFFFFFFF,
                        null, null, "\u53d1\u9001", 0xFFFFFFFF, 14f, 13),
                new MessageInputMorePanelAppearance(new MessageInputFill.Color(CHROME),
                        54, 24, 14, Collections.singletonList(new MessageInputFill.Color(0xFFFFFFFF)),
                        ACCENT, INK, 12f),
                8, 0xFFD9E2EE);
    }

    /**
     * Only the two top corners vary; both bottom corners are always 12.
     */
    private MessageBubbleAppearance bubble(int fill, int topStart, int topEnd) {
        return new MessageBubbleAppearance(
                new MessageBubbleBackground.Color(fill),
                new MessageBubbleCornerRadius(topStart, topEnd, 12, 12),
                null, null, null);
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Text is kept to a single line and ellipsized at the end, so a long name cannot push the
     * header taller; setTextSize with no unit treats the size as sp.
     */
    private TextView headerText(String value, int sizeSp, int color, String family) {
        TextView view = new TextView(this);
        view.setSingleLine(true);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        view.setTypeface(Typeface.create(family, Typeface.NORMAL));
        return view;
    }

    /**
     * The white rounded rectangle is passed as the ripple mask with no content drawable, so the
     * white fill is not drawn; its rounded shape only limits where the touch ripple is drawn.
     */
    private ImageButton headerButton(int icon, String label, int color) {
        ImageButton button = new ImageButton(this);
        GradientDrawable cell = new GradientDrawable();
        cell.setColor(0xFFFFFFFF);
        cell.setCornerRadius(dp(12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x18185BB4), null, cell));
        button.setImageResource(icon);
        button.setImageTintList(ColorStateList.valueOf(color));
        button.setContentDescription(label);
        return button;
    }

    /**
     * Works only in a one-to-one chat with an active session and a live activity, and does nothing
     * while a call or a permission request is already in progress.
     */
    private void requestVoiceCall() {
        if (peerId == null || client.session == null || isFinishing() || isDestroyed()
                || dialing || requestingMicrophone) {
            return;
        }
        // If permission is missing, the flag is set before launching the request so that repeated
        // taps cannot open a second prompt; the launcher's callback continues the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestingMicrophone = true;
            requestMicrophone.launch(Manifest.permission.RECORD_AUDIO);
            return;
        }
        dialPeer();
    }

    /**
     * dialPeer checks the conditions again because it is also reached from the permission
     * callback, when the state may have changed since the request was made.
     */
    private void dialPeer() {
        if (peerId == null || client.session == null || isFinishing() || isDestroyed() || dialing) {
            return;
        }
        // The flag is set before the call starts, and both callbacks clear it on the UI thread, so
        // a failure does not block later calls.
        dialing = true;
        TUICallKit.createInstance(this).calls(Collections.singletonList(peerId),
                CallMediaType.Audio, null, new CompletionHandler() {
                    @Override public void onSuccess() {
                        runOnUiThread(() -> dialing = false);
                    }
                    @Override public void onFailure(int code, String message) {
                        runOnUiThread(() -> {
                            dialing = false;
                            Toast.makeText(ChatActivity.this,
                                    "\u8bed\u97f3\u62e8\u6253\u5931\u8d25\uff08" + code + "\uff09", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * Converts dp to pixels and rounds to the nearest one; for example, at density 2.75, dp(8) is
     * 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
