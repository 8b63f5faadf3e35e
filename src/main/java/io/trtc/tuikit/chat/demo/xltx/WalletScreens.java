/*
 * Runs the wallet withdrawal flow against the business server, keeping a per-user request id in
 * SharedPreferences so that a withdrawal with an unknown outcome is looked up rather than sent
 * twice. beginWithdrawal either opens the form or, when an id is stored, queries the server for it
 * first. confirmWithdrawal checks the form, saves a new id before posting, and clears the id once
 * the server accepts it. Every server call goes through api, which runs on the client worker and
 * returns to the UI thread. Callbacks are dropped once active() fails, while the settle step still
 * resets checkingWithdrawal or the view's submitting flag.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wallet flows backed by the business server, including withdrawal requests.
 * Amounts are integer fen; user-entered decimals are converted before any API request.
 */
final class WalletScreens {
    static final String WALLET = "/api/v1/wallet";
    static final String PACKETS = "/api/v1/red-packets";
    /**
     * Keyboard type for the amount field: digits plus a decimal point, with the text still checked
     * by fen.
     */
    static final int DECIMAL = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    final Activity activity;
    final ClientApplication client;
    final String owner;
    final int appId;
    /**
     * The preference file is keyed by app id and user id, so a pending withdrawal id saved under
     * one account is never read under another.
     */
    final SharedPreferences drafts;
    /**
     * True while a lookup of a stored request id is in flight. The settle runnable clears it, so a
     * second tap cannot start a parallel lookup.
     */
    private boolean checkingWithdrawal;

    WalletScreens(Activity activity) {
        this.activity = activity;
        client = (ClientApplication) activity.getApplication();
        BusinessApi.Session session = client.session;
        owner = session.userId;
        appId = session.sdkAppId;
        drafts = activity.getSharedPreferences("xltx_wallet_" + appId + "_" + owner, Activity.MODE_PRIVATE);
    }

    /**
     * Holds only while the invite-card visibility check passes and the current session is for the
     * same user and app this instance was built with. After logout or an account switch, api skips
     * requests and drops replies.
     */
    boolean active() {
        BusinessApi.Session session = client.session;
        return GroupInviteCards.visible(activity) && session != null
                && owner.equals(session.userId) && appId == session.sdkAppId;
    }

    /**
     * Sends a GET when body is null and a POST otherwise.
     */
    void api(String path, JSONObject body, Reply onReply, Error onError) {
        api(path, body, onReply, onError, null);
    }

    /**
     * Same as above, but settle (if not null) always runs on the UI thread once the request ends
     * or is not sent, even when the callbacks are dropped.
     */
    private void api(String path, JSONObject body, Reply onReply, Error onError, Runnable settle) {
        if (!active()) {
            if (settle != null) settle.run();
            return;
        }
        // The session is captured before the worker runs, so the request uses the session that
        // active() just checked even if client.session changes meanwhile.
        BusinessApi.Session session = client.session;
        client.worker.execute(() -> {
            try {
                JSONObject result = body == null
                        ? client.api.get(session, path)
                        : client.api.post(session, path, body);
                activity.runOnUiThread(() -> {
                    // settle runs before the active check so busy flags are reset even when the
                    // reply itself is dropped.
                    if (settle != null) settle.run();
                    if (active()) onReply.accept(result);
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    if (settle != null) settle.run();
                    if (active()) onError.accept(ex);
                });
            }
        });
    }

    void toast(String message) {
        GroupInviteCards.toast(activity, message);
    }

    void problem(Exception e) {
        // Falls back to a generic retry message when the exception carries no text.
        toast(e.getMessage() == null ? "请求失败，请重试" : e.getMessage());
    }

    /**
     * Takes alternating String keys and values, so pairs must have an even length. A JSONException
     * from put is rethrown unchecked.
     */
    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static String money(long cents) {
        // The cents are read with scale 2, so 12345 gives "123.45 元" and 5 gives "0.05 元".
        return BigDecimal.valueOf(cents, 2).toPlainString() + " 元";
    }

    static long fen(EditText field) {
        String raw = field.getText().toString().trim();
        // Accepts 1–12 digits with an optional 1–2 decimal places and returns -1 otherwise. For
        // example "12.5" becomes 1250, while "", "-3" and "1,000" give -1. Twelve digits times 100
        // still fits in a long, so longValueExact cannot overflow here.
        if (!raw.matches("[0-9]{1,12}(\\.[0-9]{1,2})?")) return -1L;
        return new BigDecimal(raw).movePointRight(2).longValueExact();
    }

    void show() {
        if (active()) activity.startActivity(new Intent(activity, WalletActivity.class));
    }

    void beginWithdrawal() {
        WalletActivity activity = (WalletActivity) this.activity;
        WalletHomeView view = activity.currentHome();
        if (view == null || checkingWithdrawal) return;
        // A stored id means an earlier post may have reached the server without a confirmed
        // result.
        String requestId = drafts.getString("withdrawalId", "");
        if (requestId.isEmpty()) {
            withdrawalForm("");
            return;
        }
        checkingWithdrawal = true;
        // Looks the id up in the withdrawal list before allowing another submission.
        api(WALLET + "/withdrawals?requestId=" + requestId, null,
                response -> {
                    // The reply is ignored if the user has left this home view or the stored id
                    // has changed or been cleared in the meantime.
                    if (!activity.showing(view) || !requestId.equals(drafts.getString("withdrawalId", ""))) return;
                    JSONArray items = response.optJSONArray("items");
                    JSONObject found = null;
                    if (items != null)
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null && requestId.equals(item.optString("requestId"))) {
                                found = item;
                                break;
                            }
                        }
                    // No record with this id means the server never accepted it. The form reopens
                    // in prefilled mode, and the stored id is kept so the resubmission reuses it.
                    if (found == null) withdrawalForm(requestId);
                    else {
                        // A matching record means the id is used up, so it is cleared and the
                        // record's status and amount are shown.
                        forgetWithdrawal(requestId);
                        new AlertDialog.Builder(this.activity)
                                .setTitle("上次提现已受理")
                                .setMessage(WalletLabels.status(found.optString("status")) + " · "
                                        + money(found.optLong("amountCents")))
                                .setPositiveButton("查看提现记录", (dialog, which) -> activity.history(true))
                                .setNegativeButton("关闭", null)
                                .show();
                    }
                },
                e -> {
                    if (activity.showing(view)) problem(e);
                }, () -> checkingWithdrawal = false);
    }

    private void forgetWithdrawal(String requestId) {
        // Removes the id only if it still matches, so an id stored later is not erased. commit
        // writes synchronously before returning.
        if (requestId.equals(drafts.getString("withdrawalId", "")))
            drafts.edit().remove("withdrawalId").commit();
    }

    private void withdrawalForm(String requestId) {
        WalletActivity activity = (WalletActivity) this.activity;
        // A non-empty id makes the form show the hint about re-entering the same details.
        activity.display(new WalletWithdrawalView(this.activity, !requestId.isEmpty(),
                activity::showHome, () -> confirmWithdrawal(activity)));
    }

    private void confirmWithdrawal(WalletActivity activity) {
        WalletWithdrawalView view = activity.currentWithdrawal();
        if (view == null || view.submitting) return;
        long fen = fen(view.amount);
        boolean bank = view.isBank();
        String name = view.name.getText().toString().trim();
        String account = view.account.getText().toString().trim();
        String bankName = bank ? view.bank.getText().toString().trim() : "";
        // fen returns -1 for malformed text and 0 for a zero amount, and both are rejected here
        // along with blank payee fields. The bank name is required only for the bank channel.
        if (fen <= 0 || name.isEmpty() || account.isEmpty() || (bank && bankName.isEmpty())) {
            toast("请填写金额和完整收款资料");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("确认提现 " + money(fen))
                .setMessage(name + " · " + (bank ? bankName : "支付宝")
                        + "\n" + account + "\n申请后金额将冻结，等待后台处理。")
                .setNegativeButton("返回核对", null)
                .setPositiveButton("确认申请", (dialog, which) -> {
                    if (!activity.showing(view) || view.submitting) return;
                    // Reuses a pending id, so a retry after an unknown outcome sends the same
                    // requestId and the server can match it.
                    String pendingId = drafts.getString("withdrawalId", "");
                    if (pendingId.isEmpty()) {
                        pendingId = UUID.randomUUID().toString();
                        // The id must be saved before anything is sent. If commit fails, nothing
                        // is posted, so a post is never left without a stored id to look up later.
                        if (!drafts.edit().putString("withdrawalId", pendingId).commit()) {
                            toast("无法保存申请，请重试");
                            return;
                        }
                    }
                    // Disables the form until settle runs, whether the post succeeds, fails or is
                    // skipped.
                    view.setSubmitting(true);
                    String requestId = pendingId;
                    api(WALLET + "/withdrawals", object("requestId", requestId, "amountCents", fen,
                                    "channel", bank ? "bank" : "alipay", "name", name,
                                    "account", account, "bankName", bankName),
                            response -> {
                                forgetWithdrawal(requestId);
                                toast("提现申请已提交");
                                if (activity.showing(view)) activity.showHome();
                            },
                            e -> {
                                if (!activity.showing(view)) return;
                                // A 400 status only shows the server's message. Any other failure
                                // leaves the outcome unknown, so the user is offered a lookup
                                // through beginWithdrawal, which queries the stored id.
                                if (e instanceof BusinessApi.Failure
                                        && ((BusinessApi.Failure) e).status == 400) {
                                    problem(e);
                                    return;
                                }
                                new AlertDialog.Builder(this.activity)
                                        .setTitle("查询提现申请")
                                        .setMessage("申请结果待确认，可查询上次提交的记录。")
                                        .setNegativeButton("返回", null)
                                        .setPositiveButton("查询结果", (d, w) -> {
                                            if (!activity.showing(view)) return;
                                            // beginWithdrawal needs the home view to be current,
                                            // so home is shown before it runs.
                                            activity.showHome();
                                            beginWithdrawal();
                                        })
                                        .show();
                            }, () -> view.setSubmitting(false));
                })
                .show();
    }

    /**
     * Success and failure callbacks for api; they run on the UI thread only while active() holds.
     */
    interface Reply { void accept(JSONObject value); }

    interface Error { void accept(Exception exception); }
}
