/*
 * Calls the wallet endpoints directly. It checks the balance and a paged ledger of manual credits,
 * withdrawals that hold money once per requestId and return it when rejected, and red packets that
 * move money from the sender to the claimers and refund what is left once they expire. All amounts
 * are whole cents. server.packetTtlSeconds is shared backend state that one test lowers and then
 * restores.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// JDK TLS for the stand-in: Conscrypt as first provider cannot set up the JDK's TLS groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WalletApiTest extends BackendTest {
    @Test
    public void pagesTheLedgerOfManualCredits() throws Exception {
        BusinessApi.Session me = member("13700000001", "甲");
        // Credits of 1 to 21 cents add up to 231 available.
        for (int i = 1; i <= 21; i++) server.credit("13700000001", i);
        JSONObject wallet = api.get(me, "/api/v1/wallet");
        assertEquals(231, wallet.getLong("availableCents"));
        // The first page holds 20 entries, newest first, so it begins with the 21-cent credit.
        JSONObject first = api.get(me, "/api/v1/wallet/transactions");
        assertEquals(20, first.getJSONArray("items").length());
        assertEquals(21, first.getJSONArray("items").getJSONObject(0).getLong("amountCents"));
        // nextBefore from one page is sent back as before to get older entries; the last page
        // holds only the 1-cent credit and returns an empty nextBefore.
        JSONObject second = api.get(me, "/api/v1/wallet/transactions?before=" + first.getString("nextBefore"));
        assertEquals("manual_credit", second.getJSONArray("items").getJSONObject(0).getString("kind"));
        assertEquals(1, second.getJSONArray("items").length());
        assertEquals("", second.getString("nextBefore"));
    }

    @Test
    public void holdsAWithdrawalOnceAndReturnsItWhenRejected() throws Exception {
        BusinessApi.Session me = member("13700000011", "乙");
        server.credit("13700000011", 1000);
        // The same request is posted twice under one requestId, and only one 600-cent hold
        // results: 400 available and 600 frozen.
        String requestId = UUID.randomUUID().toString();
        JSONObject request = new JSONObject().put("requestId", requestId).put("amountCents", 600)
                .put("channel", "alipay").put("name", "乙").put("account", "a@b").put("bankName", "");
        api.post(me, "/api/v1/wallet/withdrawals", request);
        api.post(me, "/api/v1/wallet/withdrawals", request);
        JSONObject wallet = api.get(me, "/api/v1/wallet");
        assertEquals(400, wallet.getLong("availableCents"));
        assertEquals(600, wallet.getLong("frozenCents"));
        JSONArray found = api.get(me, "/api/v1/wallet/withdrawals?requestId=" + requestId).getJSONArray("items");
        assertEquals("pending", found.getJSONObject(0).getString("status"));
        // A new requestId makes it a second 600-cent withdrawal, more than the 400 left, so the
        // server answers 余额不足.
        request.put("requestId", UUID.randomUUID().toString());
        assertEquals("余额不足", failure(() -> api.post(me, "/api/v1/wallet/withdrawals", request)).getMessage());

        // Rejecting the withdrawal returns all 1000 cents to available, and the newest ledger
        // entry becomes withdraw_rejected.
        server.settleWithdrawal(requestId, "reject", "账户有误");
        assertEquals(1000, api.get(me, "/api/v1/wallet").getLong("availableCents"));
        assertEquals("withdraw_rejected", api.get(me, "/api/v1/wallet/transactions")
                .getJSONArray("items").getJSONObject(0).getString("kind"));
    }

    @Test
    public void movesRedPacketMoneyBetweenMembers() throws Exception {
        BusinessApi.Session sender = member("13700000021", "丙");
        BusinessApi.Session peer = member("13700000022", "丁");
        server.credit("13700000021", 1000);
        // Fixed one-to-one packet of 300 cents in one share; the sender itself cannot claim it and
        // gets 403.
        JSONObject created = api.post(sender, "/api/v1/red-packets", packet(peer.userId, "c2c", "fixed", 300, 1));
        String path = "/api/v1/red-packets/" + created.getString("packetId");
        assertEquals("sent", created.getString("state"));
        assertEquals("available", api.get(peer, path).getString("state"));
        assertEquals(403, failure(() -> api.post(sender, path + "/claim", new JSONObject())).status);

        JSONObject claimed = api.post(peer, path + "/claim", new JSONObject());
        assertEquals("claimed", claimed.getString("state"));
        assertEquals(300, claimed.getLong("myClaimCents"));
        // A second claim returns the same 300 and moves nothing more, so the peer has 300 and the
        // sender 700.
        assertEquals(300, api.post(peer, path + "/claim", new JSONObject()).getLong("myClaimCents"));
        assertEquals(300, api.get(peer, "/api/v1/wallet").getLong("availableCents"));
        assertEquals(700, api.get(sender, "/api/v1/wallet").getLong("availableCents"));

        // Random group packet of 700 cents in 3 shares; only two shares are claimed, so part of it
        // can remain.
        JSONObject group = api.post(sender, "/api/v1/red-packets", packet("g1", "group", "random", 700, 3));
        String groupPath = "/api/v1/red-packets/" + group.getString("packetId");
        long peerShare = api.post(peer, groupPath + "/claim", new JSONObject()).getLong("myClaimCents");
        long senderShare = api.post(sender, groupPath + "/claim", new JSONObject()).getLong("myClaimCents");
        // With a zero lifetime the packet is expired when the ledger is read, and the refund is
        // 700 minus both shares. The sender's balance comes to 700 - peerShare: all 700 went out,
        // and then the sender's own share and the refund came back.
        server.packetTtlSeconds = 0;
        try {
            JSONObject refund = api.get(sender, "/api/v1/wallet/transactions").getJSONArray("items").getJSONObject(0);
            assertEquals("packet_refund", refund.getString("kind"));
            assertEquals(700 - peerShare - senderShare, refund.getLong("amountCents"));
            assertEquals(700 - peerShare, api.get(sender, "/api/v1/wallet").getLong("availableCents"));
        } finally {
            // Restored in finally so that other tests get the 86,400-second (one day) lifetime
            // again.
            server.packetTtlSeconds = 86_400;
        }
    }

    /**
     * Each call gets a fresh random requestId, so every packet built here is a separate request.
     */
    private static JSONObject packet(String target, String chatType, String mode, long cents, int count) throws Exception {
        return new JSONObject().put("requestId", UUID.randomUUID().toString()).put("chatType", chatType)
                .put("targetId", target).put("mode", mode).put("totalCents", cents).put("count", count)
                .put("greeting", "");
    }
}
