/*
 * Builds the app's home screen: a header with a title and an optional trailing button, a body
 * holding one page per tab, and a bottom bar of four tabs. Callers construct it with a
 * TabListener, which gets the tapped index, and then call show to switch tabs. Pages are added to
 * the body the first time they are shown and kept there, and switching only toggles their
 * visibility. The badge setters update the badge and the tab's content description together.
 * Static helpers build a search entry row and a bottom action dialog; both share the private text,
 * icon, shape, touch and dp factories and the ARGB colour constants, which GroupInviteRenderer
 * also reads.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import io.trtc.tuikit.chat.app.R;

final class HomeLayout extends LinearLayout {
    static final int PAPER = 0xffffffff;
    static final int MIST = 0xfff1f5fa;
    static final int INK = 0xff192631;
    static final int MUTED = 0xff536578;
    static final int LINE = 0xffd9e2ee;
    static final int ACCENT = 0xff185bb4;
    static final int ACCENT_TINT = 0xffe4effc;
    static final int CORAL = 0xffd34a4b;

    private static final String[] TITLES = {"消息", "通讯录", "朋友圈", "我的"};
    /**
     * Code points drawn by icon() in the bundled font; entry i is the icon for TITLES[i], so this
     * array needs at least as many entries as TITLES.
     */
    private static final int[] ICONS = {0xf79d, 0xf005c, 0xf008f, 0xf0071};

    interface TabListener { void select(int tab); }
    /**
     * One dialog row for showActions: symbol is a code point drawn on a rounded square of color,
     * and open runs after the dialog is dismissed.
     */
    static final class Action {
        final String title; final String detail; final int symbol; final int color; final Runnable open;
        Action(String title, String detail, int symbol, int color, Runnable open) {
            this.title = title; this.detail = detail; this.symbol = symbol; this.color = color; this.open = open;
        }
    }

    private final FrameLayout header;
    private final TextView section;
    private final TextView plus;
    private final FrameLayout body;
    private final TextView unread;
    private final TextView friendApplicationBadge;
    /**
     * These arrays are sized from TITLES, so the number of tabs follows that array.
     */
    private final FrameLayout[] tabFrames = new FrameLayout[TITLES.length];
    private final TextView[] tabIcons = new TextView[TITLES.length];
    private final TextView[] tabLabels = new TextView[TITLES.length];

    /**
     * Children are added top to bottom: header, body, divider, tab bar. The badges are created
     * last because createBadge adds them into tabFrames, which the loop fills.
     */
    HomeLayout(Context context, TabListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(PAPER);
        setClipChildren(false);

        header = new FrameLayout(context);
        header.setBackgroundColor(MIST);
        // The 52 dp title row is centred inside the 62 dp header.
        addView(header, new LayoutParams(MATCH_PARENT, dp(context, 62)));
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams titleRowParams =
            new FrameLayout.LayoutParams(MATCH_PARENT, dp(context, 52), Gravity.CENTER_VERTICAL);
        titleRowParams.setMargins(dp(context, 16), 0, dp(context, 16), 0);
        header.addView(titleRow, titleRowParams);
        section = text(context, "", 24, INK, true);
        section.setSingleLine();
        section.setEllipsize(TextUtils.TruncateAt.END);
        ViewCompat.setAccessibilityHeading(section, true);
        // Zero width with weight 1 gives the title the space left beside the 48 dp button, and
        // long titles are ellipsized.
        titleRow.addView(section, new LayoutParams(0, WRAP_CONTENT, 1));
        plus = icon(context, 0xf537, 22, ACCENT);
        plus.setContentDescription("更多操作");
        plus.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        plus.setFocusable(true);
        plus.setBackground(touch(context, PAPER, 12));
        titleRow.addView(plus, new LayoutParams(dp(context, 48), dp(context, 48)));
        View headerLine = new View(context); headerLine.setBackgroundColor(LINE);
        header.addView(headerLine, new FrameLayout.LayoutParams(MATCH_PARENT, dp(context, 1), Gravity.BOTTOM));

        body = new FrameLayout(context);
        body.setBackgroundColor(MIST);
        // Zero height with weight 1 lets the body take whatever height the header and tab bar
        // leave.
        addView(body, new LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout tabs = new LinearLayout(context);
        tabs.setGravity(Gravity.CENTER_VERTICAL);
        View tabLine = new View(context); tabLine.setBackgroundColor(LINE);
        addView(tabLine, new LayoutParams(MATCH_PARENT, dp(context, 1)));
        tabs.setBackgroundColor(MIST);
        addView(tabs, new LayoutParams(MATCH_PARENT, dp(context, 61)));
        for (int i = 0; i < TITLES.length; i++) {
            FrameLayout tab = new FrameLayout(context);
            tabFrames[i] = tab;
            tab.setContentDescription(TITLES[i]);
            tab.setFocusable(true);
            // A final copy of the index is captured, so each tab reports its own position to the
            // listener.
            final int current = i;
            tab.setOnClickListener(ignored -> listener.select(current));
            LayoutParams tabParams = new LayoutParams(0, MATCH_PARENT, 1);
            tabParams.setMargins(dp(context, 3), dp(context, 4), dp(context, 3), dp(context, 4));
            tabs.addView(tab, tabParams);
            LinearLayout tabContent = new LinearLayout(context);
            tabContent.setOrientation(VERTICAL);
            tabContent.setGravity(Gravity.CENTER);
            // Icon and label are hidden from accessibility; the tab frame carries the description.
            tabContent.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            tab.addView(tabContent, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            tabIcons[i] = icon(context, ICONS[i], 21, MUTED);
            tabContent.addView(tabIcons[i], new LayoutParams(dp(context, 38), dp(context, 28)));
            tabLabels[i] = text(context, TITLES[i], 12, INK, false);
            tabLabels[i].setGravity(Gravity.CENTER);
            LayoutParams label = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); label.topMargin = dp(context, 3);
            tabContent.addView(tabLabels[i], label);
        }
        unread = createBadge(context, 0);
        friendApplicationBadge = createBadge(context, 1);
    }

    /**
     * tab must be 0 to 3, since it indexes TITLES. Tab 2 hides the header and uses a PAPER body,
     * and the others show the header on MIST. A null trailing listener hides the plus button.
     */
    void show(int tab, View page, View.OnClickListener trailing) {
        boolean titled = tab != 2;
        header.setVisibility(titled ? VISIBLE : GONE);
        section.setText(TITLES[tab]);
        plus.setVisibility(trailing == null ? GONE : VISIBLE);
        plus.setOnClickListener(trailing);
        body.setBackgroundColor(titled ? MIST : PAPER);
        // A page without a parent is attached here once; a page that already has a parent is not
        // added again, and the loop below shows only the child identical to page.
        if (page.getParent() == null) body.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        for (int i = 0; i < body.getChildCount(); i++) {
            View child = body.getChildAt(i); child.setVisibility(child == page ? VISIBLE : GONE);
        }
        for (int i = 0; i < TITLES.length; i++) {
            boolean selected = i == tab;
            int color = selected ? ACCENT : MUTED;
            tabFrames[i].setSelected(selected);
            // Every tab gets a new ripple background on each call, and only the selected tab gets
            // the tinted icon backing.
            tabFrames[i].setBackground(touch(getContext(), Color.TRANSPARENT, 12));
            tabIcons[i].setBackground(selected ? shape(getContext(), ACCENT_TINT, 11) : null);
            tabIcons[i].setTextColor(color); tabLabels[i].setTextColor(color);
            tabLabels[i].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * The badge sits at the top-end corner of tabFrames[tabIndex], starts GONE, and has a 1 dp
     * PAPER border over the CORAL fill.
     */
    private TextView createBadge(Context context, int tabIndex) {
        TextView badge = text(context, "", 9, PAPER, true);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(context, 14));
        badge.setMinHeight(dp(context, 14));
        badge.setPadding(dp(context, 3), 0, dp(context, 3), 0);
        // Visual only; the count is part of the owning tab's content description.
        badge.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        GradientDrawable bg = shape(context, CORAL, 10); bg.setStroke(dp(context, 1), PAPER);
        badge.setBackground(bg); badge.setVisibility(GONE);
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.setMarginEnd(dp(context, 9)); tabFrames[tabIndex].addView(badge, params);
        return badge;
    }

    /**
     * Zero or negative counts hide the badge; above 99 the text is capped, e.g. 150 shows "99+".
     */
    private void setBadgeCount(TextView badge, long count) {
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
        badge.setText(count > 99 ? "99+" : Long.toString(count));
    }

    void setUnread(long count) {
        setBadgeCount(unread, count);
        // The spoken description carries the full count even when the badge shows "99+".
        tabFrames[0].setContentDescription(count > 0 ? "消息，" + count + " 条未读" : "消息");
    }

    void setFriendApplicationUnread(int count) {
        setBadgeCount(friendApplicationBadge, count);
        tabFrames[1].setContentDescription(count > 0
            ? "通讯录，" + count + " 条未读好友申请" : "通讯录");
    }

    /**
     * Returns a MIST padded container whose 46 dp rounded row runs open when tapped. The row
     * carries the description, since icon() hides the glyph from accessibility.
     */
    static View searchEntry(Context context, Runnable open) {
        LinearLayout root = new LinearLayout(context); root.setBackgroundColor(MIST);
        root.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 11));
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 10), 0, dp(context, 14), 0);
        row.setBackground(touch(context, PAPER, 12));
        row.setOnClickListener(ignored -> open.run()); row.setFocusable(true);
        root.addView(row, new LayoutParams(MATCH_PARENT, dp(context, 46)));
        row.addView(icon(context, 0xf013d, 19, MUTED), new LayoutParams(dp(context, 28), dp(context, 29)));
        TextView label = text(context, "搜索聊天、联系人", 14, MUTED, false);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams labelParams = new LayoutParams(0, WRAP_CONTENT, 1);
        labelParams.setMarginStart(dp(context, 10));
        row.addView(label, labelParams);
        row.setContentDescription("搜索聊天、联系人");
        return root;
    }

    /**
     * Shows a full-width dialog anchored to the bottom with a transparent window, a 0.38 dim and a
     * rounded PAPER panel that scrolls when the actions overflow. Tapping outside cancels it.
     */
    static void showActions(Activity activity, String title, Action... actions) {
        Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity); scroll.setClipToPadding(false);
        scroll.setPadding(dp(activity, 16), 0, dp(activity, 16), dp(activity, 24));
        LinearLayout root = new LinearLayout(activity); root.setOrientation(VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 20));
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.setBackground(shape(activity, PAPER, 16));
        // The small bar at the top is decoration only; no touch handling is attached to it.
        View drag = new View(activity); drag.setBackground(shape(activity, 0x1f191919, 8));
        LayoutParams dragParams = new LayoutParams(dp(activity, 42), dp(activity, 4)); dragParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(drag, dragParams);
        TextView heading = text(activity, title, 18, INK, true);
        LayoutParams headingParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); headingParams.setMargins(0, dp(activity, 16), 0, dp(activity, 14));
        root.addView(heading, headingParams);
        for (Action action : actions) {
            LinearLayout option = new LinearLayout(activity); option.setGravity(Gravity.CENTER_VERTICAL);
            option.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 14));
            option.setBackground(touch(activity, MIST, 18));
            option.setFocusable(true);
            option.setContentDescription(action.title + "，" + action.detail);
            // The dialog is dismissed before the action runs, so the action can open other UI
            // without the sheet still on top.
            option.setOnClickListener(view -> { dialog.dismiss(); action.open.run(); });
            LayoutParams optionParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); optionParams.bottomMargin = dp(activity, 10); root.addView(option, optionParams);
            TextView symbol = icon(activity, action.symbol, 22, PAPER); symbol.setBackground(shape(activity, action.color, 14));
            option.addView(symbol, new LayoutParams(dp(activity, 44), dp(activity, 44)));
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(VERTICAL);
            // The labels are hidden from accessibility; the option's description joins title and
            // detail with a full-width comma.
            labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            LayoutParams stack = new LayoutParams(0, WRAP_CONTENT, 1);
            stack.setMarginStart(dp(activity, 12));
            option.addView(labels, stack);
            labels.addView(text(activity, action.title, 16, INK, true));
            TextView detail = text(activity, action.detail, 12, 0xff666666, false);
            LayoutParams detailParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            detailParams.topMargin = dp(activity, 2);
            labels.addView(detail, detailParams);
            option.addView(icon(activity, 0xf63b, 20, 0xffa4a4a4), new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        dialog.setContentView(scroll);
        dialog.setCanceledOnTouchOutside(true); dialog.show();
        Window window = dialog.getWindow();
        // getWindow may return null, so the window styling is applied only when a window exists.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
            window.setDimAmount(0.38f);
        }
    }

    private static TextView text(Context context, String value, int sp, int color, boolean bold) {
        // Font padding is turned off so that the text is measured tightly; setTextSize treats the
        // size as sp.
        TextView view = new TextView(context); view.setIncludeFontPadding(false);
        view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    private static TextView icon(Context context, int codePoint, int sp, int color) {
        // Character.toChars yields two chars for code points above 0xFFFF, e.g. 0xf005c becomes a
        // surrogate pair, so the supplementary icons render as a single glyph.
        TextView view = text(context, new String(Character.toChars(codePoint)), sp, color, false);
        view.setTypeface(ResourcesCompat.getFont(context, R.font.xltx_material_rounded));
        view.setGravity(Gravity.CENTER); view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * The corner radius is given in dp and converted through dp() before use.
     */
    private static GradientDrawable shape(Context context, int color, int dp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(context, dp));
        return drawable;
    }

    private static RippleDrawable touch(Context context, int color, int dp) {
        // The ripple colour is translucent black (alpha 0x20). The content is the coloured rounded
        // shape, and the PAPER shape acts as the mask that clips the ripple to those rounded
        // bounds.
        return new RippleDrawable(ColorStateList.valueOf(0x20000000), shape(context, color, dp), shape(context, PAPER, dp));
    }

    /**
     * Rounds to the nearest pixel, e.g. a density of 2.75 turns 42 dp into 115.5, which is stored
     * as 116.
     */
    private static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
