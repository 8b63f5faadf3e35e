/*
 * Renders a custom chat message that carries a JSON group-invite snapshot as a card with an
 * avatar, the group name and an action line. The renderer parses the message's custom data, and a
 * recycled CardView binds it: it checks the version and token, shows the snapshot, then asks
 * GroupInviteCards to preview the live state. Taps either redeem or inspect the token, depending
 * on that state. A binding counter is incremented on every bind and reset, so replies that arrive
 * for a message the view no longer shows are dropped. The action line redraws itself at the expiry
 * time through one delayed Runnable, which is cancelled on reset, on redraw and on detach.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.trtc.tuikit.atomicx.R;
import io.trtc.tuikit.atomicxcore.api.message.CustomMessagePayload;
import io.trtc.tuikit.atomicxcore.api.message.MessageInfo;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.BubbleStyle;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageContentRenderer;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderConfig;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.MessageRenderContext;

import org.json.JSONException;
import org.json.JSONObject;

final class GroupInviteRenderer implements MessageContentRenderer {
    private final GroupInviteCards cards;

    GroupInviteRenderer(GroupInviteCards cards) {
        this.cards = cards;
    }

    /**
     * Falls back to an empty object when the payload is not custom, its data is null or it is not
     * valid JSON, so bind always gets an object. An empty object has version 0, so its token is
     * cleared and the card shows the "missing" text.
     */
    static JSONObject snapshot(MessageInfo message) {
        if (message.getMessagePayload() instanceof CustomMessagePayload) {
            String data = ((CustomMessagePayload) message.getMessagePayload()).getCustomData();
            if (data != null) try { return new JSONObject(data); } catch (JSONException ignored) {}
        }
        return new JSONObject();
    }

    @Override public MessageRenderConfig getRenderConfig() {
        return new MessageRenderConfig(true, true, BubbleStyle.DEFAULT);
    }

    @Override public View createView(Context context, ViewGroup parent) { return new CardView(context); }
    /**
     * Reset cancels the pending expiry redraw and the click listener, so neither follows the view
     * into its next message.
     */
    @Override public void onViewRecycled(View view) { ((CardView) view).reset(); }
    @Override public void bindView(View view, MessageRenderContext renderContext) {
        ((CardView) view).bind(snapshot(renderContext.getMessage()), renderContext.isMultiSelectMode());
    }

    /**
     * Unknown states, including "retry", fall to the default text, which invites a tap; click()
     * answers that tap with a fresh preview.
     */
    static String label(String state) {
        switch (state) {
            case "ready": return "加入群聊";
            case "approval_required": return "申请加入";
            case "pending": return "已提交申请，等待审核";
            case "joined": return "打开群聊";
            case "expired": return "已过期";
            case "blocked": return "暂不可加入";
            case "missing": return "群名片不存在或已失效";
            default: return "点此重新查看群名片";
        }
    }

    private final class CardView extends LinearLayout {
        private final Activity activity;
        private final ImageView avatar;
        private final TextView name;
        private final TextView action;
        /**
         * A single Runnable instance is kept so that removeCallbacks can find and cancel the
         * posted redraw.
         */
        private final Runnable updateExpiry = this::drawAction;
        /**
         * Generation counter; a reply captured under an older value is ignored by refresh() and
         * click().
         */
        private int binding;
        private boolean busy;
        private boolean selecting;
        private String token = "";
        private String state = "";
        private long expires;

        CardView(Context context) {
            super(context);
            Context base = context;
            // Unwraps ContextWrapper layers until an Activity is found; if there is none, activity
            // stays null and GroupInviteCards.visible decides whether Glide and the card calls
            // run.
            while (base instanceof ContextWrapper && !(base instanceof Activity)) {
                base = ((ContextWrapper) base).getBaseContext();
            }
            activity = base instanceof Activity ? (Activity) base : null;
            int padding = dp(8);
            setPadding(padding, padding, padding, padding);
            setOrientation(VERTICAL);
            setMinimumWidth(dp(150));
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            avatar = new ImageView(context);
            row.addView(avatar, new LayoutParams(dp(42), dp(42)));
            name = new TextView(context);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setTextColor(HomeLayout.INK);
            name.setTextSize(16);
            name.setTypeface(null, Typeface.BOLD);
            LayoutParams nameParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nameParams.leftMargin = padding;
            row.addView(name, nameParams);
            addView(row);
            action = new TextView(context);
            action.setTextSize(13);
            action.setPadding(0, padding, 0, 0);
            addView(action);
        }

        void bind(JSONObject info, boolean selectingMode) {
            reset();
            selecting = selectingMode;
            token = info.optString("token");
            // The token is kept only for version 1 and 1 to 160 characters from letters, digits,
            // '_' and '-'. For example, "ab.cd" fails on '.', becomes empty, and no request is
            // made.
            if (info.optInt("version") != 1 || !token.matches("[A-Za-z0-9_-]{1,160}")) token = "";
            display(info);
            state = token.isEmpty() ? "missing" : "loading";
            drawAction();
            if (!token.isEmpty() && GroupInviteCards.visible(activity)) refresh();
            // In multi-select mode no click listener is set and the card is not clickable.
            setOnClickListener(selecting ? null : view -> click());
            setClickable(!selecting);
        }

        void reset() {
            // Bumping the counter invalidates every reply still outstanding for the previous bind.
            binding++;
            removeCallbacks(updateExpiry);
            token = "";
            state = "";
            busy = false;
            expires = 0;
            setOnClickListener(null);
        }

        private void display(JSONObject info) {
            name.setText(info.optString("groupName").isEmpty() ? "群聊" : info.optString("groupName"));
            // expiresAt is compared with cards.nowSeconds(); 0 (absent) means no time-based
            // expiry.
            expires = info.optLong("expiresAt");
            int fallback = R.drawable.xltx_blue_mark;
            String url = info.optString("groupAvatar");
            Uri uri = Uri.parse(url);
            // Only https URLs with a host go through Glide. Otherwise any earlier Glide request on
            // this recycled ImageView is cleared, so it cannot overwrite the fallback image.
            if (GroupInviteCards.visible(activity) && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
                Glide.with(activity).load(url).placeholder(fallback).error(fallback).centerCrop().into(avatar);
            } else {
                if (GroupInviteCards.visible(activity)) Glide.with(activity).clear(avatar);
                avatar.setImageResource(fallback);
            }
        }

        private void refresh() {
            int current = binding;
            cards.preview(activity, token, result -> { if (current == binding) apply(result); });
        }

        private void apply(JSONObject result) {
            busy = false;
            // A null reply, or one without a state, becomes "retry".
            state = result != null ? result.optString("state", "retry") : "retry";
            // A reply with groupName replaces the whole display, including expires, which drops to
            // 0 if that reply lacks expiresAt.
            if (result != null && result.has("groupName")) display(result);
            drawAction();
        }

        private boolean expired(long now) { return "expired".equals(state) || (expires > 0 && now >= expires); }

        private void drawAction() {
            removeCallbacks(updateExpiry);
            long now = cards.nowSeconds();
            boolean dead = expired(now);
            boolean joined = state.equals("joined");
            // Expiry takes precedence (a joined group stays openable), then busy or loading, then
            // the state label.
            String text = dead ? joined ? "已过期 · 打开群聊" : "已过期" :
                busy || state.equals("loading") ? "正在读取…" : label(state);
            action.setText("群名片 · " + text);
            action.setTextColor(dead && !joined || state.equals("blocked") || state.equals("missing") ? HomeLayout.MUTED : HomeLayout.ACCENT);
            // Schedules a redraw at the expiry moment, e.g. expires = now + 90 gives 90 000 ms.
            // The delay is capped at 604800 s (seven days), after which the redraw re-posts.
            if (!dead && expires > now && isAttachedToWindow()) postDelayed(updateExpiry, Math.min(expires - now, 604800L) * 1000);
        }

        private void click() {
            if (selecting || busy || token.isEmpty() || !GroupInviteCards.visible(activity)) return;
            // Retry and loading only fetch the preview again, without marking the card busy.
            if ("retry".equals(state) || "loading".equals(state)) { refresh(); return; }
            int current = binding;
            busy = true;
            drawAction();
            GroupInviteCards.Reply<JSONObject> reply = result -> { if (current == binding) apply(result); };
            // Redeem is used only for a live card in a joinable state; every other state goes
            // through inspect.
            if (!expired(cards.nowSeconds()) && ("ready".equals(state) || "approval_required".equals(state))) {
                cards.redeem(activity, token, reply);
            } else {
                cards.inspect(activity, token, reply);
            }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            drawAction();
        }

        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Redraws when the window becomes visible, so an expiry passed meanwhile is shown.
            if (visibility == VISIBLE && action != null) drawAction();
        }

        @Override protected void onDetachedFromWindow() {
            // Cancels the pending redraw; onAttachedToWindow schedules it again through
            // drawAction.
            removeCallbacks(updateExpiry);
            super.onDetachedFromWindow();
        }

        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
