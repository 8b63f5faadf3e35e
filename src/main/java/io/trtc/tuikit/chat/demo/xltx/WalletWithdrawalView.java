/*
 * Builds the full-page withdrawal form: the amount, a payout-method choice, the payee name and
 * account, and a bank-name section shown only for bank cards. WalletScreens reads the public
 * fields and isBank, and calls setSubmitting while a request runs. The submit callback it supplies
 * is reached from the footer button or the keyboard Done action through requestSubmit, which does
 * nothing while submitting. Changing the method clears the account and bank fields and
 * reconfigures the account field. State saving, autofill, suggestions and personalized keyboard
 * learning are switched off for the form.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The full-page withdrawal form.
 */
final class WalletWithdrawalView extends WalletPageLayout {
    /**
     * Read as text by WalletScreens.fen, which turns it into fen or -1.
     */
    final EditText amount;
    final EditText name;
    final EditText account;
    final EditText bank;
    private final RadioButton bankOption;
    private final LinearLayout bankSection;
    private final TextView accountLabel;
    private final TextView submitButton;
    private final Runnable submit;
    /**
     * Read by WalletScreens to block duplicate submits. Change it only through setSubmitting so
     * the button stays in step with it.
     */
    boolean submitting;

    WalletWithdrawalView(Context context, boolean prefilled, Runnable back, Runnable submit) {
        super(context, "提现", back);
        this.submit = submit;
        // Together with the per-field save flags, the entered values are not restored when the
        // view is recreated.
        setSaveFromParentEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // The container takes the initial focus instead of the first input field.
        body.setFocusableInTouchMode(true);
        body.requestFocus();

        LinearLayout amountSection = section();
        TextView amountLabel = text("提现金额", 16, INK, true);
        amountSection.addView(amountLabel);
        gap(amountSection, 9);
        LinearLayout amountRow = new LinearLayout(context);
        amountRow.setGravity(Gravity.CENTER_VERTICAL);
        amountSection.addView(amountRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView currency = text("¥", 26, INK, true);
        currency.setPadding(0, 0, dp(8), 0);
        currency.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        amountRow.addView(currency);
        amount = input("0.00", WalletScreens.DECIMAL);
        amount.setTextSize(37);
        amount.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        amountLabel.setLabelFor(amount.getId());
        amountRow.addView(amount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        rule(amountSection, 0);
        // Shown when the form reopens for a pending request id. Saving is off, so earlier input is
        // gone and the user must re-enter it.
        if (prefilled) {
            gap(amountSection, 12);
            amountSection.addView(text("请填写与上次相同的金额和收款资料，以继续原申请。",
                    14, GRAY, false));
        }
        gap(body, 10);

        LinearLayout fields = section();
        fields.addView(text("收款方式", 16, INK, true));
        gap(fields, 3);
        RadioGroup method = new RadioGroup(context);
        method.setOrientation(LinearLayout.HORIZONTAL);
        fields.addView(method, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        RadioButton alipay = option(method, "支付宝");
        bankOption = option(method, "银行卡");
        // Alipay is the default, which matches the bank section starting hidden below.
        method.check(alipay.getId());
        rule(fields, 0);

        gap(fields, 14);
        TextView nameLabel = text("收款人姓名", 14, GRAY, false);
        fields.addView(nameLabel);
        name = input("请填写收款人的真实姓名", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        fields.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        nameLabel.setLabelFor(name.getId());
        rule(fields, 0);

        gap(fields, 14);
        accountLabel = text("支付宝账号", 14, GRAY, false);
        fields.addView(accountLabel);
        account = input("手机号或邮箱", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fields.addView(account, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        accountLabel.setLabelFor(account.getId());

        bankSection = column(Color.WHITE);
        fields.addView(bankSection, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rule(bankSection, 0);
        gap(bankSection, 14);
        TextView bankLabel = text("开户银行", 14, GRAY, false);
        bankSection.addView(bankLabel);
        bank = input("请填写银行卡开户行名称", InputType.TYPE_CLASS_TEXT);
        bankSection.addView(bank, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bankLabel.setLabelFor(bank.getId());
        bankSection.setVisibility(View.GONE);

        // Forward focus goes amount, then name, then account. changeMethod sets where focus goes
        // after the account field.
        amount.setNextFocusForwardId(name.getId());
        name.setNextFocusForwardId(account.getId());
        // Both start with Done, the Alipay layout. When bank is chosen, changeMethod switches the
        // account field to Next so the bank field follows.
        doneOn(bank);
        doneOn(account);
        method.setOnCheckedChangeListener((group, id) -> changeMethod(id == bankOption.getId()));

        LinearLayout footer = column(SURFACE);
        footer.setPadding(dp(22), dp(24), dp(22), dp(24));
        body.addView(footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        submitButton = action("下一步", this::requestSubmit);
        footer.addView(submitButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * For example, true disables the button, dims it to 65% and shows the in-progress label; false
     * restores it.
     */
    void setSubmitting(boolean value) {
        submitting = value;
        submitButton.setEnabled(!value);
        submitButton.setAlpha(value ? 0.65f : 1f);
        submitButton.setText(value ? "正在提交…" : "下一步");
    }

    /**
     * The same guard serves the button and the keyboard Done action, so neither can run submit
     * twice during a request.
     */
    private void requestSubmit() {
        if (!submitting) submit.run();
    }

    boolean isBank() {
        return bankOption.isChecked();
    }

    /**
     * Clearing both fields keeps an Alipay account from being sent as a card number, or the
     * reverse.
     */
    private void changeMethod(boolean bank) {
        account.setText("");
        this.bank.setText("");
        accountLabel.setText(bank ? "银行卡号" : "支付宝账号");
        account.setHint(bank ? "请填写收款银行卡号" : "手机号或邮箱");
        // Card numbers get a digit-only keyboard. Alipay accounts get an email-style text keyboard
        // without suggestions.
        account.setInputType(bank ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        bankSection.setVisibility(bank ? View.VISIBLE : View.GONE);
        account.setImeOptions(imeOptions(bank ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
        account.setNextFocusForwardId(bank ? this.bank.getId() : View.NO_ID);
    }

    private LinearLayout section() {
        LinearLayout value = column(Color.WHITE);
        value.setPadding(dp(22), dp(18), dp(22), dp(12));
        body.addView(value, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return value;
    }

    /**
     * The generated id is what RadioGroup.check and the isBank comparison rely on. Weight 1 splits
     * the row equally, and the tint is blue when checked and gray otherwise.
     */
    private RadioButton option(RadioGroup group, String label) {
        Context context = getContext();
        RadioButton button = new RadioButton(context);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTextColor(INK);
        button.setTextSize(16);
        button.setMinHeight(dp(48));
        button.setSaveEnabled(false);
        button.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{BLUE, GRAY}));
        group.addView(button, new RadioGroup.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private EditText input(String hint, int type) {
        EditText field = new EditText(getContext());
        // A generated id is needed for the setLabelFor and next-focus links made in the
        // constructor.
        field.setId(View.generateViewId());
        field.setSingleLine(true);
        // Text fields never show suggestions.
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        field.setInputType(type);
        field.setTextColor(INK);
        field.setHintTextColor(GRAY);
        field.setTextSize(17);
        field.setHint(hint);
        field.setPadding(0, dp(7), 0, dp(7));
        field.setMinHeight(dp(48));
        field.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        field.setBackgroundColor(Color.WHITE);
        field.setSaveEnabled(false);
        field.setSaveFromParentEnabled(false);
        // Defaults to Next. doneOn and changeMethod replace this for the last field in the chain.
        field.setImeOptions(imeOptions(EditorInfo.IME_ACTION_NEXT));
        return field;
    }

    private int imeOptions(int action) {
        // On API 26 and later, this adds the flag asking the keyboard not to learn from what is
        // typed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) action |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        return action;
    }

    private void doneOn(EditText field) {
        field.setImeOptions(imeOptions(EditorInfo.IME_ACTION_DONE));
        // Only the Done action submits. Returning false for other actions leaves them to the
        // default handling.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            requestSubmit();
            return true;
        });
    }
}
