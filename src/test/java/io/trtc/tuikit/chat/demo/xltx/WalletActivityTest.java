/*
 * Drives the wallet screens opened from the profile tab. Each test signs a member in with signedIn
 * and credits cents on the test backend, then opens WalletActivity through openWallet and waits
 * for the texts it shows. Amounts are credited in cents and shown in yuan with two decimals, so
 * 650 cents reads 6.50.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The wallet from the profile: balance and last entries, the full ledger, withdrawal. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClientApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WalletActivityTest extends ScreenTest {
    /**
     * The tap only starts WalletActivity; follow builds it from that intent and makes it the
     * current screen, so later taps act on it.
     */
    private void openWallet() {
        tap("我的");
        tap("钱包");
        follow(WalletActivity.class);
    }

    @Test
    public void homeShowsBalanceFrozenAndTheLastThreeEntries() throws Exception {
        signedIn("13600000001", "钱一");
        // 100 + 200 + 300 + 12345 = 12945 cents, shown as ¥129.45, and three of the four credits
        // appear on the home.
        for (int cents : new int[] {100, 200, 300, 12345}) server.credit("13600000001", cents);
        openWallet();
        await("¥129.45");
        await("提现冻结  ¥0.00");
        awaitCount("后台充值", 3);
    }

    @Test
    public void homeOffersReloadWhenTheBackendRefuses() throws Exception {
        BusinessApi.Session session = signedIn("13600000002", "钱二");
        // Refreshing the session on the backend makes the token the app holds invalid, so the
        // wallet load is refused.
        api.refreshSession(session); // the stand-in revokes the app's token
        openWallet();
        await("重新加载");
        await("余额暂未加载");
    }

    @Test
    public void ledgerPagesToOlderEntries() throws Exception {
        signedIn("13600000003", "钱三");
        // Credits of 1 to 21 cents; the first ledger page lists 20 of them, and the older page
        // adds the 1-cent entry, shown as +0.01.
        for (int i = 1; i <= 21; i++) server.credit("13600000003", i);
        openWallet();
        await("全部明细");
        tap("全部明细");
        await("查看更早记录");
        awaitCount("后台充值", 20);
        tap("查看更早记录");
        await("+0.01");
        awaitCount("后台充值", 21);
    }

    @Test
    public void withdrawalRefusesIncompleteFormsThenShowsTheServersMessageAndThePendingRequest() throws Exception {
        signedIn("13600000004", "钱四");
        server.credit("13600000004", 1000);
        openWallet();
        await("¥10.00");
        tap("提现");
        EditText amount = first(EditText.class, 0);
        // Name and account are filled in, but with 1.234 as the amount the form is refused before
        // anything is sent.
        amount.setText("1.234");
        first(EditText.class, 1).setText("钱四");
        first(EditText.class, 2).setText("a@b.cn");
        tap("下一步");
        await("请填写金额和完整收款资料");

        // 20 yuan is more than the 10 yuan balance; the form passes and the server's refusal is
        // shown.
        amount.setText("20");
        tap("下一步");
        tap("确认申请");
        await("余额不足");

        // 6.5 is accepted, 650 cents move to the frozen line, and the request is listed as
        // pending.
        amount.setText("6.5");
        tap("下一步");
        tap("确认申请");
        await("提现申请已提交");
        await("提现冻结  ¥6.50");
        tap("提现记录");
        await("待处理");
        await("6.50");
    }
}
