/*
 * Base layout for the wallet pages: a vertical column with a 52dp white title bar (centred title,
 * back button at the start) above a scroll view whose body column is filled by subclasses and the
 * activity. It also provides the helpers used across the pages: dp conversion, text and column
 * factories, ripple button backgrounds, spacers and divider rules. ledgerRow turns one transaction
 * or withdrawal JSON object into a row with a title, time, optional note and amount.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

class WalletPageLayout extends LinearLayout {
    static final int WHITE = 0xFFFFFFFF, SURFACE = 0xFFF5F6F7;
    static final int INK = 0xFF202124, GRAY = 0xFF666B70;
    static final int BLUE = 0xFF185BB4, LINE = 0xFFECEEF0;

    final FrameLayout bar;
    final ScrollView scroll;
    final LinearLayout body;

    WalletPageLayout(Context context, String title, Runnable back) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(SURFACE);

        bar = new FrameLayout(context);
        bar.setBackgroundColor(WHITE);
        addView(bar, new LayoutParams(MATCH_PARENT, dp(52)));
        TextView heading = text(title, 18, INK, true);
        heading.setGravity(Gravity.CENTER);
        bar.addView(heading, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.CENTER));
        FrameLayout close = new FrameLayout(context);
        close.setContentDescription("返回");
        close.setBackground(buttonSurface(WHITE, 0));
        // The back button gets a ripple background and a content description.
        close.setOnClickListener(view -> back.run());
        close.setFocusable(true);
        close.addView(new WalletGlyph(context, WalletGlyph.Shape.BACK),
                new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        bar.addView(close, new FrameLayout.LayoutParams(dp(52), MATCH_PARENT, Gravity.START));

        scroll = new ScrollView(context);
        // fillViewport lets a short body stretch to the full height, so the SURFACE background
        // covers the rest of the screen.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 gives the scroll view all the space below the bar.
        addView(scroll, new LayoutParams(MATCH_PARENT, 0, 1));
        body = column(SURFACE);
        scroll.addView(body);
    }

    /**
     * Rounds to the nearest pixel; 52dp at density 2.75 gives 143 px.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    LinearLayout column(int color) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        layout.setBackgroundColor(color);
        return layout;
    }

    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        // The bold flag uses the medium-weight sans-serif font rather than synthetic bold.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    RippleDrawable buttonSurface(int base, int radiusDp) {
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(base);
        surface.setCornerRadius(dp(radiusDp));
        // With no mask layer, the ripple is clipped to the rounded surface it sits on.
        return new RippleDrawable(ColorStateList.valueOf(0x18000000), surface, null);
    }

    TextView action(String title, Runnable task) {
        TextView button = text(title, 16, WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(16), dp(9), dp(16), dp(9));
        button.setBackground(buttonSurface(BLUE, 7));
        button.setOnClickListener(v -> task.run());
        button.setFocusable(true);
        return button;
    }

    void ledgerRow(LinearLayout container, JSONObject item, boolean withdrawal) {
        String kind = item.optString("kind");
        // A paid-withdrawal ledger entry with amountCents 0 takes its amount from frozenDeltaCents
        // instead. Example: amountCents 0 and frozenDeltaCents -5000 display as -50.00.
        boolean withdrawPaid = !withdrawal && "withdraw_paid".equals(kind);
        long cents = item.optLong("amountCents");
        if (withdrawPaid && cents == 0) cents = item.optLong("frozenDeltaCents");
        // Withdrawal rows are titled by their status; ledger rows are titled by kind.
        String title = withdrawal ? WalletLabels.status(item.optString("status"))
                : WalletLabels.kind(kind);

        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(22), dp(13), dp(22), dp(13));
        row.setMinimumHeight(dp(67));
        container.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout labels = column(WHITE);
        row.addView(labels, new LayoutParams(0, WRAP_CONTENT, 1));
        labels.addView(text(title, 16, INK, false));
        gap(labels, 5);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // createdAt is read as seconds and multiplied into milliseconds; a missing value reads 0
        // and formats as the epoch in the device time zone.
        String time = formatter.format(new Date(item.optLong("createdAt") * 1000));
        labels.addView(text(time, 12, GRAY, false));
        if (withdrawal && !item.optString("note").isEmpty()) {
            gap(labels, 4);
            labels.addView(text(item.optString("note"), 13, GRAY, false));
        }
        // Positive ledger amounts get a "+" and blue text, while negative values keep their own
        // "-". Withdrawal amounts never get a "+". Example: 1250 becomes "+12.50" and -500 becomes
        // "-5.00".
        String number = BigDecimal.valueOf(cents, 2).toPlainString();
        TextView amount = text(cents > 0 && !withdrawal ? "+" + number : number, 19,
                cents > 0 && !withdrawal ? BLUE : INK, true);
        amount.setPadding(dp(10), 0, 0, 0);
        row.addView(amount);
    }

    void gap(LinearLayout parent, int dp) {
        // A 1-px-wide empty view whose height in dp sets the vertical gap.
        parent.addView(new View(getContext()), new LayoutParams(1, dp(dp)));
    }

    /**
     * A 1dp divider indented from the left by leftInset dp, aligning with the 22dp row padding
     * when called with 22.
     */
    void rule(LinearLayout parent, int leftInset) {
        View line = new View(getContext());
        line.setBackgroundColor(LINE);
        LayoutParams params = new LayoutParams(MATCH_PARENT, dp(1));
        params.leftMargin = dp(leftInset);
        parent.addView(line, params);
    }
}
