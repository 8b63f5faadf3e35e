/*
 * Sends red packets into a one-to-one or group chat and opens the packet cards shown in that chat.
 * It does this through the wallet HTTP API and chat custom messages. Sending runs compose, then
 * send, then createOrRecover, then deliver. Before creating, it commits a JSON draft under a
 * per-conversation key and later adds the server's packetId, so an unfinished send is re-fetched
 * rather than charged twice. The sending flag allows only one send at a time and is reset when a
 * send fails or finishes. Tapping a card runs inspect, which checks that the packet belongs to
 * this conversation and sender, shows it in an envelope dialog, and lets claim redraw that same
 * dialog.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.tencent.imsdk.v2.V2TIMManager;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore;
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload;
import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatRedPackets {
    /**
     * Written as businessID into every custom message payload that deliver sends.
     */
    private static final String BUSINESS_ID = "xltx_red_packet";
    private final Activity activity;
    private final WalletScreens wallet;
    private final String peer;
    private final String group;
    /**
     * The group id when a group is given, otherwise the peer id; deliver and matches compare
     * server packets against it.
     */
    private final String target;
    /**
     * Preferences entry holding the pending draft for this conversation; for group "g1" it is
     * "packet_group_g1", and for peer "u1" it is "packet_user_u1".
     */
    private final String key;
    /**
     * Set by send and cleared when a send fails or finishes; while true, compose and the confirm
     * button do nothing, so two creates cannot overlap.
     */
    private boolean sending;

    ChatRedPackets(Activity activity, String peer, String group) {
        this.activity = activity;
        wallet = new WalletScreens(activity);
        this.peer = peer;
        this.group = group;
        target = group == null ? peer : group;
        key = "packet_" + (group == null ? "user_" : "group_") + target;
    }

    void configure(ChatMessageListConfig config) {
        // Hands the card renderer inspect as the handler for packet cards, plus a toast for cards
        // whose record is invalid.
        RedPacketCardRenderer.configure(config, this::inspect,
                () -> wallet.toast("红包记录无效"));
    }

    private static boolean valid(String id) {
        // Accepts exactly 32 lowercase hex characters; null, uppercase or dashed ids are rejected
        // before any id is put into a request path.
        return id != null && id.matches("[0-9a-f]{32}");
    }

    void compose() {
        if (!wallet.active() || sending) return;
        // If a previous delivery outcome is unknown, reopen recovery instead of
        // creating a second ledger debit under a new request identity.
        String saved = wallet.drafts.getString(key, "");
        // A non-empty entry means an earlier send never confirmed delivery, so the user may only
        // retry, keep or abandon it; no new form is offered.
        if (!saved.isEmpty()) {
            try {
                JSONObject recovered = new JSONObject(saved);
                new AlertDialog.Builder(activity)
                        .setTitle("上次红包发送待确认")
                        .setMessage("金额 " + WalletScreens.money(recovered.getLong("totalCents"))
                                + "。重试会使用原红包，不会再次扣款。")
                        .setPositiveButton("重试发送", (d, w) -> send(recovered))
                        .setNegativeButton("关闭", null)
                        .setNeutralButton("放弃发送", (d, w) -> new AlertDialog.Builder(activity)
                                .setTitle("放弃发送这张红包卡片？")
                                .setMessage("如果红包已经扣款，剩余金额会在发出 24 小时后退回。再次发红包是新的一笔。")
                                .setPositiveButton("放弃", (confirm, which) -> clear(recovered))
                                .setNegativeButton("保留", null).show())
                        .show();
            } catch (JSONException error) {
                // The unreadable entry is not removed, so later compose calls keep ending here.
                wallet.toast("无法读取上次发送记录");
            }
            return;
        }
        Dialog dialog = new Dialog(activity);
        RedPacketViews.Compose form = new RedPacketViews.Compose(activity, group != null,
                dialog::dismiss, (cents, count, random, greeting) -> {
            JSONObject body = WalletScreens.object(
                    "requestId", UUID.randomUUID().toString(),
                    "chatType", group == null ? "c2c" : "group", "targetId", target,
                    "mode", random ? "random" : "fixed", "totalCents", cents,
                    "count", count, "greeting", greeting);
            // Group chats also show the split; a fixed 1000-cent packet with count 4 shows 250
            // cents each.
            String structure = group == null ? "" : "\n共 " + count + " 个，"
                    + (random ? "金额随机分配" : "每个 " + WalletScreens.money(cents / count));
            new AlertDialog.Builder(activity).setTitle("确认发红包")
                    .setMessage("从钱包支付 " + WalletScreens.money(cents) + structure)
                    .setNegativeButton("返回修改", null)
                    .setPositiveButton("确认发送", (inner, which) -> {
                        // Checked again because another send may have started, or the session
                        // ended, while the confirm dialog was open.
                        if (!wallet.active() || sending) return;
                        // A draft written after this form opened also blocks the new send, so two
                        // drafts never share one key.
                        if (!wallet.drafts.getString(key, "").isEmpty()) {
                            wallet.toast("上次发送仍待确认");
                            return;
                        }
                        // Failing to persist recovery identity would recreate the exact
                        // duplicate-debit risk after a crash or process restart.
                        if (!wallet.drafts.edit().putString(key, body.toString()).commit()) {
                            wallet.toast("无法保存发送记录");
                            return;
                        }
                        // The form closes only after the draft is committed, so a failed save
                        // leaves the form open for another try.
                        dialog.dismiss();
                        send(body);
                    }).show();
        });
        // The compose sheet shows with no dimming; only an available envelope dims the chat
        // behind.
        showSheet(dialog, form, false);
        // The balance loads after the sheet is shown; the isShowing checks skip updates to a form
        // already dismissed.
        wallet.api("/api/v1/wallet", null, result -> {
            if (dialog.isShowing() && result.has("availableCents")) {
                form.setBalance(result.optLong("availableCents"));
            }
        }, error -> {
            if (dialog.isShowing()) form.balanceUnavailable();
        });
    }

    private void showSheet(Dialog dialog, View content, boolean dimBehind) {
        // The title feature must be requested before setContentView, so this order is required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the content view draw the whole sheet.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            android.view.WindowManager.LayoutParams attrs = window.getAttributes();
            // FLAG_DIM_BEHIND is always added, and dimAmount alone decides the effect: 0.6 dims, 0
            // leaves the chat visible.
            attrs.dimAmount = dimBehind ? 0.6f : 0f;
            window.setAttributes(attrs);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
    }

    private void send(JSONObject body) {
        if (sending || !wallet.active()) return;
        sending = true;
        if (group == null) {
            createOrRecover(body);
            return;
        }
        // Group sends need a permission check first; a non-null reason stops the send and is shown
        // to the user.
        GroupSendPermission.check(group, status -> {
            if (status.getReason() != null) {
                sending = false;
                wallet.toast(status.getReason());
                return;
            }
            createOrRecover(body);
        });
    }

    private void createOrRecover(JSONObject body) {
        if (!wallet.active()) {
            sending = false;
            return;
        }
        // A valid packetId exists only when an earlier create succeeded and was saved, so the
        // packet is read again instead of created again.
        String packetId = body.optString("packetId");
        if (valid(packetId)) {
            wallet.api("/api/v1/red-packets/" + packetId, null,
                    existing -> deliver(body, existing), error -> {
                    sending = false;
                    wallet.problem(error);
                });
            return;
        }
        wallet.api("/api/v1/red-packets", body, created -> {
            String createdId = created.optString("packetId");
            if (!valid(createdId)) {
                sending = false;
                wallet.toast("服务端返回无效的红包编号，请稍后重试");
                return;
            }
            try {
                // Putting a String key into a JSONObject should not fail, so a failure is turned
                // into an unchecked exception.
                body.put("packetId", createdId);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            // The draft is saved again with its packetId, so a later retry takes the read path
            // above; if this save fails, the user is asked to retry.
            if (!wallet.drafts.edit().putString(key, body.toString()).commit()) {
                sending = false;
                wallet.toast("红包已创建，请重试发送");
                return;
            }
            deliver(body, created);
        }, error -> {
            sending = false;
            // Only statuses that prove creation was rejected may retire the key.
            // Preserve the request identity for timeouts/transport/5xx so recovery
            // cannot later create and charge a different packet from the same draft.
            if (error instanceof BusinessApi.Failure) {
                int status = ((BusinessApi.Failure) error).status;
                // These statuses mean the server refused the request, so the draft can go; any
                // other failure keeps the requestId for recovery.
                if (status == 400 || status == 403 || status == 404 || status == 422) {
                    clear(body);
                }
            }
            wallet.problem(error);
        });
    }

    /**
     * Removes the draft only when its requestId matches the given body, so a stale body cannot
     * erase a newer draft under the same key.
     */
    private void clear(JSONObject body) {
        String current = wallet.drafts.getString(key, "");
        try {
            if (!current.isEmpty() && body.getString("requestId")
                    .equals(new JSONObject(current).optString("requestId"))) {
                wallet.drafts.edit().remove(key).commit();
            }
        } catch (JSONException ignored) {
            // The recovery record is no longer readable; retain it rather than risk
            // deleting a request identity that may represent a committed debit.
        }
    }

    private void deliver(JSONObject body, JSONObject packet) {
        String packetId = packet.optString("packetId");
        // The packet must be valid, sent by the wallet owner, and aimed at this target and chat
        // type before it is posted here.
        if (!valid(packetId) || !wallet.owner.equals(packet.optString("senderId"))
                || !target.equals(packet.optString("targetId"))
                || !(group == null ? "c2c" : "group").equals(
                packet.optString("chatType"))) {
            sending = false;
            wallet.toast("红包会话信息不符");
            return;
        }
        String state = packet.optString("state");
        // A packet that is expired, empty, or has no shares left is not posted, and its draft is
        // dropped.
        if ("expired".equals(state) || "empty".equals(state)
                || packet.optInt("remainingCount") == 0) {
            clear(body);
            sending = false;
            wallet.toast("红包已结束，请查看钱包明细");
            return;
        }
        // The chat login must be the wallet owner, so the card goes out under the same identity
        // that paid.
        if (!wallet.active() || !wallet.owner.equals(V2TIMManager.getInstance()
                .getLoginUser())) {
            sending = false;
            wallet.toast("请先重新登录聊天");
            return;
        }
        SendMessagePayload message = new SendMessagePayload.CustomSendMessagePayload(WalletScreens.object(
                "businessID", BUSINESS_ID, "packetId", packetId,
                "greeting", packet.optString("greeting", "恭喜发财")).toString(), "[红包]", null);
        // Exactly one of peer and group is non-null, which selects a one-to-one or group send. The
        // conversation's input store sends it, so the open message list shows the card at once.
        MessageInputStore.create((group == null ? "c2c_" : "group_") + target).sendMessage(message, null,
                new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        // Callbacks may arrive off the main thread; the draft and flag are changed
                        // on the UI thread.
                        activity.runOnUiThread(() -> {
                            clear(body);
                            sending = false;
                            if (wallet.active()) wallet.toast("红包已发送");
                        });
                    }

                    @Override
                    public void onFailure(int code, String description) {
                        // On failure the draft and its packetId stay stored, so compose offers a
                        // retry that posts the same packet.
                        activity.runOnUiThread(() -> {
                            sending = false;
                            if (wallet.active()) wallet.toast("红包已创建，返回聊天的红包入口重试发送");
                        });
                    }
                });
    }

    /**
     * A group packet must name this group. A one-to-one packet must link the owner and the peer in
     * either direction, so the peer's packets also match.
     */
    private boolean matches(JSONObject packet) {
        String packetSender = packet.optString("senderId");
        String packetTarget = packet.optString("targetId");
        if (group != null) {
            return "group".equals(packet.optString("chatType")) && group.equals(packetTarget);
        }
        return "c2c".equals(packet.optString("chatType")) && (wallet.owner.equals(packetSender)
                && peer.equals(packetTarget) || peer.equals(packetSender)
                && wallet.owner.equals(packetTarget));
    }

    private void inspect(String packetId, String sender, String displayName) {
        if (!valid(packetId)) {
            wallet.toast("红包记录无效");
            return;
        }
        // The card's sender and id are checked against the server copy before anything is shown.
        wallet.api("/api/v1/red-packets/" + packetId, null, packet -> {
            if (isOriginal(packetId, sender, packet)) present(packetId, sender, displayName, packet, null);
        }, wallet::problem);
    }

    private boolean isOriginal(String packetId, String historicalSender, JSONObject packet) {
        // A null historical sender always fails, and a failed check shows a toast.
        boolean valid = historicalSender != null
                && historicalSender.equals(packet.optString("senderId"))
                && packetId.equals(packet.optString("packetId")) && matches(packet);
        if (!valid) wallet.toast("请在原会话中查看此红包");
        return valid;
    }

    private void present(String packetId, String historicalSender, String displayName,
            JSONObject packet, Dialog existing) {
        // Given an existing dialog, only its content is replaced, so a claim result redraws the
        // same sheet.
        Dialog dialog = existing == null ? new Dialog(activity) : existing;
        String state = packet.optString("state");
        // Shows "我" for the owner's own packets, otherwise the display name, or the raw sender id
        // when the name is empty.
        String who = wallet.owner.equals(historicalSender) ? "我"
                : displayName == null || displayName.isEmpty() ? historicalSender : displayName;
        RedPacketViews.Envelope card = new RedPacketViews.Envelope(activity, who,
                packet.optString("greeting"), state, packet.optLong("myClaimCents"),
                packet.optLong("totalCents"), packet.optInt("count"), packet.optInt("remainingCount"),
                () -> claim(packetId, historicalSender, displayName, dialog, packet),
                () -> {
                    dialog.dismiss();
                    wallet.show();
                }, dialog::dismiss);
        if (existing == null) {
            showSheet(dialog, card, "available".equals(state));
        } else {
            dialog.setContentView(card);
        }
    }

    private void claim(String packetId, String historicalSender, String displayName,
            Dialog dialog, JSONObject fallback) {
        // The claim request carries an empty JSON object as its body.
        wallet.api("/api/v1/red-packets/" + packetId + "/claim", new JSONObject(), packet -> {
            // If the user closed the dialog while waiting, the result is ignored.
            if (!dialog.isShowing()) return;
            if (isOriginal(packetId, historicalSender, packet)) {
                present(packetId, historicalSender, displayName, packet, dialog);
            } else {
                dialog.dismiss();
            }
        }, error -> {
            if (!dialog.isShowing()) return;
            wallet.problem(error);
            // Re-read the packet after a failed claim; if that fails too, show the
            // previous snapshot again.
            wallet.api("/api/v1/red-packets/" + packetId, null, packet -> {
                if (!dialog.isShowing()) return;
                if (isOriginal(packetId, historicalSender, packet)) {
                    present(packetId, historicalSender, displayName, packet, dialog);
                } else {
                    dialog.dismiss();
                }
            }, ignored -> {
                // If the re-read also fails, the snapshot taken before the claim is drawn again.
                if (dialog.isShowing()) present(packetId, historicalSender, displayName, fallback, dialog);
            });
        });
    }
}
