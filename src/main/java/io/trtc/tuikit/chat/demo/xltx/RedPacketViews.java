/*
 * Builds the red-packet screens from plain Android views, with no layout XML. The Envelope class
 * picks its content from a status string: "available" gets a tappable closed card, and every other
 * status gets a receipt sheet. The Compose form checks the amount, count and blessing, then passes
 * them to a Submit callback. Amounts move through the code as long values in fen and are shown in
 * yuan by yuan(). Shared static helpers turn dp into pixels and build text views, rounded
 * backgrounds and layout params, and two custom views handle the seal placement and the drawn
 * envelope flap.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;

/** Compact native views for the red-packet flow. */
final class RedPacketViews {
    /**
     * MATCH and WRAP are negative framework constants, so line() and frame() can tell them apart
     * from dp sizes and pass them through unconverted.
     */
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int RED = 0xFFC94A39;
    private static final int CREAM = 0xFFFFF1D5;
    private static final int GOLD = 0xFFF7DBA5;
    private static final int INK = 0xFF262322;
    private static final int MUTED = 0xFF746D66;
    /** Page background. */
    static final int PAPER = 0xFFF4F3F1;

    private RedPacketViews() {}

    /**
     * Receives only values that submitForm has checked: a positive amount in fen, a packet count
     * of at least one (always 1 outside groups), the lucky-split flag and a non-empty blessing.
     */
    interface Submit {
        void send(long cents, int count, boolean lucky, String blessing);
    }

    /** Red-packet envelope: the closed face while available, otherwise a receipt sheet. */
    static final class Envelope extends FrameLayout {
        /**
         * Only the exact status "available" gets the openable face. Any other string builds the
         * receipt, whose switch supplies the status text.
         */
        Envelope(Context context, String from, String blessing, String status,
                 long myCents, long totalCents, int count, int remaining,
                 Runnable open, Runnable balance, Runnable close) {
            super(context);
            // TextUtils.isEmpty treats null and "" alike, so a missing sender or blessing falls
            // back to a default label.
            final String name = TextUtils.isEmpty(from) ? "对方" : from;
            final String words = TextUtils.isEmpty(blessing) ? "恭喜发财" : blessing;
            if ("available".equals(status)) {
                addClosed(context, name, words, open, close);
            } else {
                addReceipt(context, name, words, status, myCents, totalCents, count,
                        remaining, balance, close);
            }
        }

        /** Closed face: sender and blessing near the top, with the seal below them. */
        private void addClosed(Context context, String name, String words,
                               Runnable open, Runnable close) {
            // Tapping anywhere outside the card closes the envelope.
            setOnClickListener(v -> close.run());
            // setOnClickListener makes the backdrop clickable; this keeps it from also taking
            // focus, so focus stays with the close button and seal.
            setFocusable(false);
            ScrollView scroller = new ScrollView(context);
            // Fill-viewport stretches the stage to the full screen height, so the card can be
            // centred and taps anywhere around it reach the stage.
            scroller.setFillViewport(true);
            scroller.setVerticalScrollBarEnabled(false);
            addView(scroller, frame(context, MATCH, MATCH, Gravity.CENTER));

            FrameLayout stage = new FrameLayout(context);
            // 456 dp is the 422 dp base card height plus the 17 dp top and bottom padding below.
            stage.setMinimumHeight(dp(context, 456));
            scroller.addView(stage);
            // The stage covers the whole envelope and consumes taps, so it needs its own close
            // listener or taps beside the card would do nothing.
            stage.setOnClickListener(v -> close.run());
            stage.setPadding(0, dp(context, 17), 0, dp(context, 17));

            LinearLayout textColumn = col(context);
            TextView action = text(context, "開", 38, 0xFF70481E, true);
            ClosedFace face = new ClosedFace(context, textColumn, action);
            // A clickable card absorbs taps on its body, so they do not fall through to the stage
            // and close the envelope.
            face.setClickable(true);
            face.setBackground(shape(context, 0xFFB94435, 16));
            // Clips the flap art and all children to the rounded 16 dp background.
            face.setClipToOutline(true);
            FrameLayout.LayoutParams sheetParams = frame(context, MATCH, WRAP, Gravity.CENTER);
            sheetParams.leftMargin = sheetParams.rightMargin = dp(context, 24);
            stage.addView(face, sheetParams);
            // FrameLayout draws children in the order they are added, so the art is added first
            // and stays beneath the close button, labels and seal.
            face.addView(new EnvelopeArt(context, false), frame(context, MATCH, MATCH,
                    Gravity.CENTER));

            TextView closeButton = text(context, "×", 28, GOLD, false);
            action(closeButton, Color.TRANSPARENT, 24, close);
            closeButton.setContentDescription("关闭红包");
            face.addView(closeButton, frame(context, 48, 48,
                    Gravity.TOP | Gravity.START));

            textColumn.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams textParams =
                    frame(context, MATCH, WRAP, Gravity.TOP);
            // The sender line sits at a fixed offset from the top of the card.
            textParams.topMargin = dp(context, 75);
            // Side padding of 22 dp and none vertically; the top margin above handles vertical
            // placement.
            pad(textColumn, 22, 0);
            face.addView(textColumn, textParams);

            TextView from = text(context, name + " 发来的红包", 15, GOLD, false);
            from.setMaxLines(2); from.setEllipsize(TextUtils.TruncateAt.END);
            from.setGravity(Gravity.CENTER);
            textColumn.addView(from, line(context, WRAP, 0));
            TextView blessing = text(context, words, 27, CREAM, true);
            blessing.setMaxLines(3); blessing.setEllipsize(TextUtils.TruncateAt.END);
            blessing.setGravity(Gravity.CENTER);
            textColumn.addView(blessing, line(context, WRAP, 22));

            action.setTypeface(Typeface.SERIF, Typeface.BOLD);
            action.setGravity(Gravity.CENTER); action.setFocusable(true);
            action.setContentDescription("拆开红包");
            GradientDrawable seal = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFFFFEAB3, 0xFFE8BD73});
            seal.setShape(GradientDrawable.OVAL); seal.setStroke(dp(context, 2), 0xFFE8C588);
            action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x336D4A19), seal, null));
            action.setElevation(dp(context, 3));
            // The seal disables itself and shows an ellipsis before calling open, so a quick
            // second tap cannot run open twice. Nothing in this class re-enables it.
            action.setOnClickListener(v -> {
                action.setEnabled(false); action.setText("…");
                action.setContentDescription("正在领取");
                open.run();
            });
            FrameLayout.LayoutParams sealParams =
                    frame(context, 78, 78, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Default seal position; ClosedFace moves it down when the labels run longer.
            sealParams.topMargin = dp(context, 219);
            face.addView(action, sealParams);
        }

        /** Receipt sheet for claimed, sent, empty, expired or unknown packets. */
        private void addReceipt(Context context, String name, String words, String status,
                                long myCents, long totalCents, int count, int remaining,
                                Runnable balance, Runnable close) {
            // The receipt has no outside area, so unlike the closed face it installs no
            // tap-to-close listener; only the close label closes it.
            setBackgroundColor(0xFFFAF9F7);
            ScrollView scroller = new ScrollView(context);
            scroller.setFillViewport(true); addView(scroller);
            LinearLayout root = col(context); scroller.addView(root);

            FrameLayout top = new FrameLayout(context);
            // Fixed 176 dp header band, with the flap drawn in receipt proportions behind the
            // close label and the title.
            root.addView(top, line(context, 176, 0));
            top.addView(new EnvelopeArt(context, true), frame(context, MATCH, MATCH,
                    Gravity.CENTER));
            TextView back = text(context, "关闭", 16, CREAM, false);
            action(back, Color.TRANSPARENT, 0, close);
            top.addView(back, frame(context, 68, 52,
                    Gravity.TOP | Gravity.START));
            TextView title = text(context, name + "的红包", 18, CREAM, true);
            title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams titleParams =
                    frame(context, MATCH, 44, Gravity.CENTER);
            titleParams.leftMargin = titleParams.rightMargin = dp(context, 20);
            top.addView(title, titleParams);

            LinearLayout result = col(context);
            result.setGravity(Gravity.CENTER_HORIZONTAL); pad(result, 22, 0);
            root.addView(result, line(context, WRAP, 0));
            TextView greeting = text(context, words, 17, INK, false);
            greeting.setGravity(Gravity.CENTER);
            result.addView(greeting, line(context, WRAP, 18));
            boolean claimed = "claimed".equals(status);
            String statusText;
            // Maps each known status to its label. Any other status string gets the fallback text.
            switch (status) {
                case "expired": statusText = "红包已过期"; break;
                case "sent": statusText = "红包已发出"; break;
                case "empty": statusText = "红包已领完"; break;
                case "claimed": statusText = "已存入钱包余额"; break;
                default: statusText = "暂时无法查看"; break;
            }
            // Only a claimed packet shows the user's own share; myCents 1234 is shown as "¥
            // 12.34".
            if (claimed) {
                TextView amount = text(context, "¥ " + yuan(myCents), 42, 0xFFA37536, true);
                amount.setGravity(Gravity.CENTER); result.addView(amount, line(context, WRAP, 24));
            }
            TextView statusLabel = text(context, statusText, claimed ? 15 : 24, claimed ? MUTED : INK, !claimed);
            statusLabel.setGravity(Gravity.CENTER);
            result.addView(statusLabel, line(context, WRAP, claimed ? 10 : 30));
            if (claimed) {
                TextView walletButton = text(context, "查看钱包余额", 15, 0xFF996329, true);
                action(walletButton, 0xFFF3EAD9, 8, balance);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(context, 148), dp(context, 46));
                params.topMargin = dp(context, 14); result.addView(walletButton, params);
            }

            LinearLayout summary = col(context); pad(summary, 16, 0);
            summary.setBackground(shape(context, Color.WHITE, 10));
            result.addView(summary, line(context, WRAP, 36));
            detail(context, summary, "红包总额", "¥ " + yuan(totalCents)); divide(summary);
            // The claimed count is count minus remaining, clamped at zero: count 5 with 2
            // remaining shows "3 / 5", and 7 remaining shows "0 / 5".
            detail(context, summary, "已领取", Math.max(0, count - remaining) + " / " + count + " 个");
        }
        /**
         * One 52 dp row: the key takes all spare width through weight 1, and the bold value wraps
         * its text at the right edge.
         */
        private static void detail(Context c, LinearLayout col, String k, String v) {
            LinearLayout row = row(c); col.addView(row, line(c, 52, 0));
            row.addView(text(c, k, 15, MUTED, false),
                    new LinearLayout.LayoutParams(0, WRAP, 1F));
            row.addView(text(c, v, 16, INK, true));
        }
    }

    /** Form for sending a red packet in a one-to-one or group chat. */
    static final class Compose extends LinearLayout {
        /**
         * Group mode decides whether the type toggle and count row exist. Outside groups, fixed,
         * lucky and count stay null, and only group-guarded code touches them.
         */
        private final boolean group;
        private final Submit submit;
        private final EditText total;
        private final EditText count;
        private final EditText greeting;
        private final TextView balance;
        private final TextView fixed;
        private final TextView lucky;
        /**
         * False means an equal split; only choose() changes it, so one-to-one packets are always
         * sent as non-random.
         */
        private boolean random;

        Compose(Context context, boolean group, Runnable cancel, Submit submit) {
            super(context);
            this.group = group; this.submit = submit;
            // Making the form focusable, together with requestFocus() at the end of the
            // constructor, lets the form hold the first focus instead of the amount field.
            setOrientation(VERTICAL); setBackgroundColor(PAPER); setFocusableInTouchMode(true);

            FrameLayout header = new FrameLayout(context);
            header.addView(title(context, "发红包"), frame(context, MATCH, MATCH, Gravity.CENTER));
            TextView close = text(context, "取消", 16, INK, false);
            action(close, Color.TRANSPARENT, 0, cancel);
            header.addView(close, frame(context, 64, MATCH, Gravity.START));
            addView(header, line(context, 55, 0));

            ScrollView scroller = new ScrollView(context); scroller.setFillViewport(true);
            addView(scroller, line(context, MATCH, 0));
            LinearLayout content = col(context); pad(content, 20, 12); scroller.addView(content);

            if (group) {
                LinearLayout mode = row(context); pad(mode, 16, 0);
                mode.setBackground(shape(context, Color.WHITE, 10));
                content.addView(mode, line(context, 64, 0));
                mode.addView(text(context, "红包类型", 16, INK, true),
                        new LinearLayout.LayoutParams(0, WRAP, 1F));
                LinearLayout modeToggle = row(context); pad(modeToggle, 3, 3);
                modeToggle.setBackground(shape(context, PAPER, 9));
                mode.addView(modeToggle, new LinearLayout.LayoutParams(WRAP, dp(context, 48)));
                fixed = text(context, "等额", 14, INK, true);
                lucky = text(context, "拼手气", 14, INK, true);
                for (TextView v : new TextView[]{fixed, lucky}) {
                    modeToggle.addView(v, new LinearLayout.LayoutParams(dp(context, 60), MATCH));
                }
                // Starts in equal-split mode; this first call also installs the toggle's
                // backgrounds and click handlers.
                choose(false);
            } else {
                fixed = null; lucky = null;
            }

            LinearLayout money = col(context); pad(money, 17, 0);
            money.setBackground(shape(context, Color.WHITE, 10));
            // The 12 dp gap applies only when the type card sits above the amount card.
            content.addView(money, line(context, WRAP, group ? 12 : 0));
            TextView amountLabel = text(context, group ? "红包总金额" : "红包金额", 15, INK, true);
            money.addView(amountLabel, line(context, WRAP, 18));
            LinearLayout amountRow = row(context);
            money.addView(amountRow, line(context, 78, 1));
            amountRow.addView(text(context, "¥", 30, INK, true),
                    new LinearLayout.LayoutParams(dp(context, 36), WRAP));
            // Digits and a decimal point only; submitForm leaves parsing to WalletScreens.fen.
            total = field(context, "0.00", 38, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            total.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            total.setContentDescription(amountLabel.getText());
            amountRow.addView(total, new LinearLayout.LayoutParams(0, MATCH, 1F));

            if (group) {
                divide(money);
                LinearLayout countRow = row(context);
                money.addView(countRow, line(context, 56, 0));
                countRow.addView(text(context, "红包个数", 15, INK, true), new LinearLayout.LayoutParams(WRAP, WRAP));
                count = field(context, "1", 18, InputType.TYPE_CLASS_NUMBER);
                // Prefilled with 1 and selected on focus, so typing replaces the default instead
                // of adding to it.
                count.setText("1"); count.setSelectAllOnFocus(true);
                count.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                count.setContentDescription("红包个数");
                countRow.addView(count, new LinearLayout.LayoutParams(0, MATCH, 1F));
                TextView unit = text(context, "个", 15, MUTED, false); unit.setPadding(dp(context, 10), 0, 0, 0);
                countRow.addView(unit);
            } else count = null;

            LinearLayout message = col(context); pad(message, 17, 0);
            message.setBackground(shape(context, Color.WHITE, 10));
            content.addView(message, line(context, WRAP, 12));
            message.addView(text(context, "祝福语", 15, INK, true), line(context, WRAP, 15));
            greeting = field(context, "恭喜发财", 17, InputType.TYPE_CLASS_TEXT);
            greeting.setImeOptions(EditorInfo.IME_ACTION_DONE);
            greeting.setContentDescription("祝福语");
            message.addView(greeting, line(context, 47, 0));

            // Placeholder until setBalance or balanceUnavailable replaces it; the polite live
            // region lets screen readers announce that change.
            balance = text(context, "正在读取钱包余额…", 14, MUTED, false);
            balance.setGravity(Gravity.CENTER); content.addView(balance, line(context, WRAP, 24));
            balance.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
            TextView send = text(context, "塞钱进红包", 18, Color.WHITE, true);
            action(send, RED, 9, this::submitForm); content.addView(send, line(context, 50, 14));
            TextView note = text(context, "未领取的金额将在 24 小时后退回钱包", 13, MUTED, false);
            note.setGravity(Gravity.CENTER); content.addView(note, line(context, WRAP, 15));
            requestFocus();
        }

        /**
         * Transparent, unpadded single-line input. Turning off state saving stops the framework
         * from restoring earlier text into these fields when view state is restored.
         */
        private static EditText field(Context context, String hint, int sp, int input) {
            EditText field = new EditText(context); field.setSingleLine(true); field.setInputType(input);
            field.setTextSize(sp); field.setTextColor(INK); field.setHintTextColor(0xFF948B84);
            field.setHint(hint); field.setBackgroundColor(Color.TRANSPARENT);
            field.setPadding(0, 0, 0, 0); field.setSaveEnabled(false); return field;
        }

        /**
         * Both the highlight and the click handlers are rebuilt on every call, and each handler
         * calls choose again with its own mode.
         */
        private void choose(boolean value) {
            random = value;
            for (TextView item : new TextView[]{fixed, lucky}) {
                // Parses as (item == lucky) == value. With value true only lucky is selected, and
                // with value false only fixed is.
                boolean selected = item == lucky == value;
                item.setTextColor(selected ? RED : MUTED);
                item.setSelected(selected);
                action(item, selected ? Color.WHITE : Color.TRANSPARENT, 6, () -> choose(item == lucky));
            }
        }

        /**
         * Example: 250000 fen is shown as ¥2500.00.
         */
        void setBalance(long cents) { balance.setText("钱包余额  ¥" + RedPacketViews.yuan(cents)); }
        void balanceUnavailable() { balance.setText("暂时无法读取钱包余额"); }

        /**
         * The checks run in a fixed order (amount, then count, then even split, then blessing).
         * The first failure marks its field, focuses it and returns before send is called.
         */
        private void submitForm() {
            // Any result of zero or less, whatever the reason, is rejected with the same message.
            long value = WalletScreens.fen(total);
            if (value <= 0) { total.setError("请输入大于零且最多两位小数的金额"); total.requestFocus(); return; }
            int packets = 1;
            if (group) {
                packets = 0;
                // A blank or non-numeric count leaves packets at 0, which the next check rejects.
                try { packets = Integer.parseInt(count.getText().toString().trim()); } catch (NumberFormatException ignored) {}
                // Each packet needs at least one fen, so 5 fen across 6 packets is rejected, while
                // 6 across 6 passes.
                if (packets <= 0 || value < packets) {
                    count.setError("请输入有效个数，每个红包至少 0.01 元"); count.requestFocus(); return;
                }
                // Only equal splits need a whole fen per packet: 100 fen over 3 leaves remainder 1
                // and is refused, while 99 over 3 gives 33 each. Lucky mode skips this check.
                if (!random && value % packets != 0) {
                    total.setError("总金额须能按分均分"); total.requestFocus(); return;
                }
            }
            String words = greeting.getText().toString().trim();
            // Counting code points makes an emoji built from a surrogate pair count as one of the
            // 60 characters.
            if (words.codePointCount(0, words.length()) > 60) {
                greeting.setError("祝福语最多 60 个字"); greeting.requestFocus(); return;
            }
            submit.send(value, packets, random, words.isEmpty() ? "恭喜发财" : words);
        }
    }

    private static int dp(Context c, int value) {
        // Rounds to the nearest pixel: 17 dp at density 2.75 is 46.75 and becomes 47 px.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The size is in sp, because setTextSize(float) uses scaled pixels. Font padding is off so the
     * dp spacing used elsewhere matches the visible text.
     */
    private static TextView text(Context c, String value, int sp, int color, boolean heavy) {
        TextView view = new TextView(c); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL); view.setIncludeFontPadding(false);
        if (heavy) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }

    /**
     * The first value pads left and right and the second pads top and bottom, both in dp.
     */
    private static void pad(View view, int dp, int dpY) {
        view.setPadding(dp(view.getContext(), dp), dp(view.getContext(), dpY),
                dp(view.getContext(), dp), dp(view.getContext(), dpY));
    }

    private static GradientDrawable shape(Context c, int color, int radius) {
        GradientDrawable result = new GradientDrawable(); result.setColor(color);
        result.setCornerRadius(dp(c, radius)); return result;
    }

    /**
     * Replaces any earlier background and click listener on the view. A transparent color still
     * gives a ripple, because the ripple draws over the rounded shape whatever its fill.
     */
    private static void action(TextView view, int color, int radius, Runnable run) {
        view.setGravity(Gravity.CENTER); view.setFocusable(true);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                shape(view.getContext(), color, radius), null));
        view.setOnClickListener(v -> run.run());
    }

    private static LinearLayout col(Context c) {
        LinearLayout view = new LinearLayout(c); view.setOrientation(LinearLayout.VERTICAL); return view;
    }

    private static LinearLayout row(Context c) {
        LinearLayout view = new LinearLayout(c); view.setGravity(Gravity.CENTER_VERTICAL); return view;
    }

    /**
     * Full-width params for a vertical column: dp heights are converted, while MATCH and WRAP pass
     * through.
     */
    private static LinearLayout.LayoutParams line(Context c, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                MATCH, height >= 0 ? dp(c, height) : height);
        params.topMargin = dp(c, top); return params;
    }

    /**
     * Same conversion as line() for both dimensions, with gravity placing the child inside a
     * FrameLayout.
     */
    private static FrameLayout.LayoutParams frame(Context c, int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(width >= 0 ? dp(c, width) : width,
                height >= 0 ? dp(c, height) : height, gravity);
    }

    private static void divide(LinearLayout parent) {
        View divider = new View(parent.getContext()); divider.setBackgroundColor(0xFFEEEAE6);
        // Exactly one pixel tall, not one dp, so the hairline stays thin on dense screens.
        parent.addView(divider, new LinearLayout.LayoutParams(MATCH, 1));
    }

    /** Formats an amount in fen as yuan with two decimals. */
    private static String yuan(long cents) {
        // Uses the value as an unscaled integer with scale 2: 1234 becomes "12.34", 5 becomes
        // "0.05". toPlainString keeps it out of exponent form.
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    private static TextView title(Context c, String value) {
        TextView view = text(c, value, 18, INK, true);
        view.setGravity(Gravity.CENTER); return view;
    }

    /** Card capped at 324 dp wide and 422 dp tall, growing only when the labels would reach the seal. */
    private static final class ClosedFace extends FrameLayout {
        /**
         * The card's own label column and seal, kept so onMeasure can place the seal relative to
         * the measured labels.
         */
        private final LinearLayout labels;
        private final TextView seal;

        ClosedFace(Context context, LinearLayout labels, TextView seal) {
            super(context); this.labels = labels; this.seal = seal;
        }

        /**
         * Measures the labels first at the capped width with unlimited height, then moves the seal
         * down far enough to keep a 12 dp gap. For example, at density 1 a label column 150 px
         * tall ends at 75 + 150 = 225, and 225 + 12 − 219 = 18 px of overflow. That puts the seal
         * at 237 and makes the card 440 tall. The seal's params change before super.onMeasure, so
         * the same pass uses them. The height is EXACTLY, so the parent's height spec is ignored.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            Context context = getContext();
            int width = Math.min(MeasureSpec.getSize(widthSpec), dp(context, 324));
            int cappedWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            labels.measure(cappedWidthSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            FrameLayout.LayoutParams sealParams =
                    (FrameLayout.LayoutParams) seal.getLayoutParams();
            FrameLayout.LayoutParams labelParams =
                    (FrameLayout.LayoutParams) labels.getLayoutParams();
            int labelsBottom = labelParams.topMargin + labels.getMeasuredHeight();
            int naturalSealTop = dp(context, 219);
            int gap = dp(context, 12);
            int overflow = Math.max(0, labelsBottom + gap - naturalSealTop);
            sealParams.topMargin = naturalSealTop + overflow;
            super.onMeasure(cappedWidthSpec, MeasureSpec.makeMeasureSpec(
                    dp(context, 422) + overflow, MeasureSpec.EXACTLY));
        }
    }
    /** Envelope flap drawn in code, with a thin highlight along its curved edge. */
    private static final class EnvelopeArt extends View {
        /**
         * True draws the shallow receipt flap scaled to the full view height; false anchors the
         * flap to the 422 dp closed-card design.
         */
        private final boolean receipt;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path flap = new Path();

        EnvelopeArt(Context context, boolean receipt) {
            super(context); this.receipt = receipt;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * The Path is reset and refilled on each draw, so no new Path is allocated per frame.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float w = getWidth(), h = getHeight();
            // Skips drawing before the view has been laid out with a real size.
            if (w <= 0 || h <= 0) return;
            float design = dp(getContext(), 422);
            // In closed mode, h − design equals the ClosedFace overflow, so the flap moves down by
            // the same amount as the seal. The curve's lowest point is 0.25·0.52 + 0.5·0.70 +
            // 0.25·0.52 ≈ 0.61 of 422 dp, about 257 dp, next to the seal centre at 219 + 39 = 258
            // dp. In receipt mode the control point lies below the view, but the curve bottoms out
            // at 0.965·h, still inside the view.
            float flapBottom = receipt ? h * 0.73F : (h - design) + design * 0.52F;
            float apex = receipt ? h * 1.20F : (h - design) + design * 0.70F;
            flap.reset(); flap.moveTo(0, 0); flap.lineTo(w, 0);
            flap.lineTo(w, flapBottom);
            flap.quadTo(w / 2, apex, 0, flapBottom); flap.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(receipt ? 0xFFC94D3D : 0xFFCE5546);
            canvas.drawPath(flap, paint);
            // Highlight along the curved lower edge of the flap.
            flap.reset(); flap.moveTo(0, flapBottom);
            flap.quadTo(w / 2, apex, w, flapBottom);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(getContext(), 1));
            paint.setColor(0x66EFAF80); canvas.drawPath(flap, paint);
        }
    }
}
