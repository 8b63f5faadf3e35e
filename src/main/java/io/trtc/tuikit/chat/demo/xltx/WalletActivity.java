/*
 * Hosts the wallet pages in one activity: the root FrameLayout holds one page at a time, which
 * display swaps in, and each page fetches its data through wallet.api. Every callback checks
 * showing(current) before touching views, so a reply for a page the user has already left is
 * dropped. onCreate stops without a session or when the saved owner differs from the current one,
 * and onResume closes the screen once the wallet is inactive. Back on the home page finishes the
 * activity; back on any other page returns home. History pages load records page by page with a
 * "before" cursor and append them to one list.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalletActivity extends AppCompatActivity {
    private WalletScreens wallet;
    private FrameLayout root;
    private WalletPageLayout page;

    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without a session the activity finishes before wallet is set, which is why
        // onSaveInstanceState and onResume both check wallet for null.
        if (((ClientApplication) getApplication()).session == null) { finish(); return; }
        WalletScreens restored = new WalletScreens(this);
        // On recreation the owner saved in onSaveInstanceState must match the owner of the freshly
        // built WalletScreens, and a mismatch closes the activity. A bundle without the key
        // defaults to the current owner and passes.
        if (bundle != null && !restored.owner.equals(bundle.getString("owner", restored.owner))) {
            finish();
            return;
        }
        wallet = restored;
        // Draw edge-to-edge with dark system bar icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        root = new FrameLayout(this);
        root.setBackgroundColor(WalletPageLayout.WHITE);
        setContentView(root);
        // The root is padded by system bar, cutout and IME insets so pages sit inside the visible
        // area while the window draws edge-to-edge. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets allInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            view.setPadding(allInsets.left, allInsets.top, allInsets.right,
                    allInsets.bottom);
            return insets;
        });
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), root);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { back(); }
                });
        // Requests an inset pass now so the listener sets the padding before the first page is
        // laid out.
        ViewCompat.requestApplyInsets(root);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (wallet != null) outState.putString("owner", wallet.owner);
    }

    @Override protected void onResume() {
        super.onResume();
        // A null wallet covers both early exits in onCreate.
        if (wallet == null || !wallet.active()) {
            finish();
            return;
        }
        // Reload only when nothing is shown yet or the home page is shown;
        // other pages keep their state.
        if (page == null || page instanceof WalletHomeView) showHome();
    }

    private void back() {
        if (page instanceof WalletHomeView) finish();
        else showHome();
    }

    /**
     * The page field always names the single child of root; back, showing and the current* getters
     * all read it.
     */
    void display(WalletPageLayout next) { page = next; root.removeAllViews(); root.addView(next); }
    WalletHomeView currentHome() { return page instanceof WalletHomeView ? (WalletHomeView) page : null; }
    WalletWithdrawalView currentWithdrawal() { return page instanceof WalletWithdrawalView ? (WalletWithdrawalView) page : null; }
    /**
     * Identity comparison with the page a request was started for: once display has swapped pages,
     * late replies for the old page see false and do nothing.
     */
    boolean showing(WalletPageLayout expected) { return page == expected && wallet.active(); }

    void showHome() {
        if (!wallet.active()) { finish(); return; }
        // The retry action is showHome itself, so retrying rebuilds the whole page and repeats
        // both requests.
        WalletHomeView current = new WalletHomeView(this, this::finish, wallet::beginWithdrawal,
                () -> history(false), () -> history(true), this::showHome);
        display(current);
        // Balance and recent records are fetched independently and can fail separately. Both
        // amounts must be JSON numbers; a missing or string field shows the unavailable state
        // rather than zero.
        wallet.api("/api/v1/wallet", null, body -> {
            if (!showing(current)) return;
            if (!(body.opt("availableCents") instanceof Number)
                    || !(body.opt("frozenCents") instanceof Number)) current.unavailable();
            else current.setBalance(body.optLong("availableCents"), body.optLong("frozenCents"));
        }, ignored -> { if (showing(current)) current.unavailable(); });
        // Only the first page of transactions is requested here; WalletHomeView shows at most
        // three of its items.
        wallet.api("/api/v1/wallet/transactions", null, body -> {
            if (!showing(current)) return;
            JSONArray items = body.optJSONArray("items");
            if (items == null) current.recentUnavailable();
            else current.setRecent(items);
        }, ignored -> { if (showing(current)) current.recentUnavailable(); });
    }

    void history(boolean withdrawals) {
        WalletPageLayout current = new WalletPageLayout(this, withdrawals ? "提现记录" : "余额明细", this::showHome);
        display(current);
        LinearLayout list = current.column(WalletPageLayout.WHITE);
        current.body.addView(list);
        loadHistory(current, list, withdrawals, "");
    }

    /**
     * Adds a status line under the list, then appends the fetched rows to the same list, so later
     * pages continue the earlier ones.
     */
    private void loadHistory(WalletPageLayout current, LinearLayout list, boolean withdrawals, String before) {
        TextView status = current.text("正在加载…", 14, WalletPageLayout.GRAY, false);
        status.setGravity(Gravity.CENTER);
        status.setMinHeight(current.dp(56));
        current.body.addView(status);
        String path = "/api/v1/wallet" + (withdrawals ? "/withdrawals" : "/transactions");
        // The cursor is URL-encoded. An empty cursor requests the first page.
        String pagePath = before.isEmpty() ? path : path + "?before=" + Uri.encode(before);
        wallet.api(pagePath, null, body -> {
            if (!showing(current)) return;
            JSONArray items = body.optJSONArray("items");
            // A body without an items array is handled like a failed request.
            if (items == null) { retryList(status, current, list, withdrawals, before); return; }
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                // A divider goes before a row only when the list already holds rows, including
                // rows from earlier pages.
                if (list.getChildCount() > 0) current.rule(list, 22);
                current.ledgerRow(list, item, withdrawals);
            }
            String nextBefore = body.optString("nextBefore", "");
            // The empty message appears only when no row was added across all pages loaded. Paging
            // stops when nextBefore is empty, "0" or equal to the cursor just used. Example: with
            // before "", a reply with nextBefore "123" shows the link; tapping loads ?before=123,
            // and if that reply again returns "123" the link is hidden.
            if (list.getChildCount() == 0) status.setText(withdrawals ? "暂无提现记录" : "暂无余额明细");
            else if (nextBefore.isEmpty() || nextBefore.equals("0") || nextBefore.equals(before)) status.setVisibility(View.GONE);
            else {
                status.setText("查看更早记录");
                status.setTextColor(WalletPageLayout.BLUE);
                // The tapped status line is removed before loadHistory adds a new one, so only one
                // status line stays below the list.
                status.setOnClickListener(next -> { current.body.removeView(status); loadHistory(current, list, withdrawals, nextBefore); });
            }
        }, ignored -> {
            if (showing(current)) retryList(status, current, list, withdrawals, before);
        });
    }

    /**
     * Retry reuses the cursor of the failed request, so the same page is requested again and
     * loaded rows are kept.
     */
    private void retryList(TextView status, WalletPageLayout current,
                           LinearLayout list, boolean withdrawals, String cursor) {
        status.setText("加载失败，点此重试");
        status.setTextColor(WalletPageLayout.BLUE);
        status.setOnClickListener(ignored -> { current.body.removeView(status); loadHistory(current, list, withdrawals, cursor); });
    }

}
