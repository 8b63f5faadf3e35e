/*
 * Builds the wallet home page on top of WalletPageLayout. It has a header block with the coin
 * icon, available balance, frozen amount, a hidden retry link and a withdraw button, plus a
 * records link in the title bar and a card of recent transactions. It starts in a loading state
 * with withdrawal disabled. The activity then calls setBalance or unavailable, and setRecent or
 * recentUnavailable, as its two requests finish. Only setBalance enables withdrawal.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WalletHomeView extends WalletPageLayout {
    private final TextView balance, frozen, retry, withdraw;
    private final LinearLayout recent;

    WalletHomeView(Context context, Runnable back, Runnable withdraw, Runnable allRecords,
                   Runnable withdrawals, Runnable retryAction) {
        super(context, "钱包", back);

        LinearLayout lead = column(WHITE);
        lead.setGravity(Gravity.CENTER_HORIZONTAL);
        lead.setPadding(dp(16), dp(36), dp(16), dp(35));
        body.addView(lead, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        lead.addView(new WalletGlyph(context, WalletGlyph.Shape.COIN),
                new LinearLayout.LayoutParams(dp(59), dp(59)));
        gap(lead, 17);
        TextView label = text("可用余额", 16, GRAY, false);
        label.setGravity(Gravity.CENTER);
        lead.addView(label);
        gap(lead, 6);

        // The placeholder dash stays until a balance arrives. On API 26 and later the single line
        // auto-sizes from 44sp down to 22sp, so long amounts shrink instead of being cut off.
        balance = text("—", 44, INK, true);
        balance.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        balance.setGravity(Gravity.CENTER);
        balance.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            balance.setAutoSizeTextTypeUniformWithConfiguration(
                    22, 44, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        lead.addView(balance, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));
        frozen = text("正在获取余额…", 13, GRAY, false);
        frozen.setGravity(Gravity.CENTER);
        lead.addView(frozen);
        retry = text("重新加载", 15, BLUE, true);
        retry.setMinHeight(dp(48));
        retry.setGravity(Gravity.CENTER);
        // Runs the supplied action; the activity passes showHome, which rebuilds this page.
        retry.setOnClickListener(v -> retryAction.run());
        retry.setVisibility(View.GONE);
        lead.addView(retry);
        gap(lead, 25);
        this.withdraw = action("提现", withdraw);
        lead.addView(this.withdraw, new LinearLayout.LayoutParams(dp(188), WRAP_CONTENT));
        // Disabled until setBalance confirms a loaded balance.
        enableWithdrawal(false);

        gap(body, 12);
        TextView history = text("提现记录", 14, GRAY, false);
        history.setPadding(dp(12), 0, dp(16), 0);
        history.setGravity(Gravity.CENTER);
        history.setFocusable(true);
        history.setOnClickListener(v -> withdrawals.run());
        // Goes into the base class's title bar at the end, opposite the back button.
        bar.addView(history, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END));

        recent = column(WHITE);
        body.addView(recent, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout caption = new LinearLayout(context);
        caption.setPadding(dp(22), dp(6), dp(14), dp(6));
        caption.setGravity(Gravity.CENTER_VERTICAL);
        // The caption row is child 0 of recent; clearRows keeps it and relies on that position.
        recent.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        caption.addView(text("最近明细", 17, INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout all = new LinearLayout(context);
        all.setGravity(Gravity.CENTER_VERTICAL);
        all.setMinimumHeight(dp(48));
        all.setPadding(dp(10), 0, dp(3), 0);
        all.setOnClickListener(v -> allRecords.run());
        all.setFocusable(true);
        caption.addView(all);
        all.addView(text("全部明细", 14, GRAY, false));
        all.addView(new WalletGlyph(context, WalletGlyph.Shape.NEXT),
                new LinearLayout.LayoutParams(dp(15), dp(15)));

        drawNotice("正在加载明细…");
    }

    /**
     * Removes everything after the caption, whether notice or rows, so each update starts from an
     * empty card.
     */
    private void clearRows() {
        if (recent.getChildCount() > 1) {
            recent.removeViews(1, recent.getChildCount() - 1);
        }
    }

    /**
     * Clears first, so at most one notice is shown.
     */
    private void drawNotice(String message) {
        clearRows();
        TextView notice = text(message, 14, GRAY, false);
        notice.setPadding(dp(22), dp(10), dp(22), dp(25));
        recent.addView(notice);
    }

    void recentUnavailable() {
        drawNotice("明细暂未加载，可点「全部明细」重试");
    }

    void setRecent(JSONArray items) {
        clearRows();
        if (items.length() == 0) { drawNotice("暂无交易明细"); return; }

        // At most three rows are shown. Null entries are skipped but still use up one of the three
        // slots.
        for (int index = 0; index < Math.min(3, items.length()); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            if (index > 0) rule(recent, 22);
            ledgerRow(recent, item, false);
        }
    }

    void setBalance(long availableCents, long frozenCents) {
        // Uses Chinese grouping with exactly two decimals. BigDecimal.valueOf(cents, 2) moves the
        // point, so 123456 cents becomes "1,234.56". The currency sign alone is shrunk to 62%
        // size.
        NumberFormat money = NumberFormat.getNumberInstance(Locale.CHINA);
        money.setMinimumFractionDigits(2);
        money.setMaximumFractionDigits(2);
        SpannableString digits = new SpannableString(
                "¥" + money.format(BigDecimal.valueOf(availableCents, 2)));
        digits.setSpan(new RelativeSizeSpan(0.62f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        balance.setText(digits);
        frozen.setText("提现冻结  ¥" + money.format(BigDecimal.valueOf(frozenCents, 2)));
        retry.setVisibility(View.GONE);
        enableWithdrawal(true);
    }

    /**
     * Brings back the dash, shows the retry link and disables withdrawal, so no withdrawal starts
     * without a known balance.
     */
    void unavailable() {
        balance.setText("—");
        frozen.setText("余额暂未加载");
        retry.setVisibility(View.VISIBLE);
        enableWithdrawal(false);
    }

    private void enableWithdrawal(boolean enabled) {
        withdraw.setEnabled(enabled);
        withdraw.setAlpha(enabled ? 1 : 0.45f);
    }
}
