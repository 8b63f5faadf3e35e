/*
 * Handles group invite cards that travel as custom chat messages. share asks the backend for a
 * card token and then sends the card to conversations the user picks, through Delivery. preview,
 * inspect and redeem read or redeem a card, and showApprovals and review let a user act on pending
 * join requests. Each backend call goes through api, which runs the request on the client's
 * worker, returns on the UI thread, and drops the result if the logged-in account changed. Shared
 * state includes a short-lived preview cache, a map that merges concurrent preview requests, the
 * sharing flag that blocks overlapping shares, and the last server time, which nowSeconds uses.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tencent.imsdk.v2.V2TIMManager;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.group.GroupStore;
import io.trtc.tuikit.atomicxcore.api.message.MessageInputStore;
import io.trtc.tuikit.atomicxcore.api.message.SendMessagePayload;
import io.trtc.tuikit.chat.uikit.components.common.ConversationIDUtil;
import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission;
import io.trtc.tuikit.chat.uikit.components.messagelist.config.ChatMessageListConfig;
import io.trtc.tuikit.chat.uikit.components.messagelist.ui.forward.ForwardTargetSelectorDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupInviteCards {
  /**
   * The renderer is registered under this key, and every outgoing card's JSON carries it.
   */
  static final String BUSINESS_ID = "xltx_group_invite";

  private static final String PATH = "/api/v1/group-invites";
  private final ClientApplication client;
  private final String user;
  private final int sdkAppID;
  /**
   * Holds the last card state for up to 64 tokens; each Entry records when it was loaded.
   */
  private final LruCache<String, Entry> previews = new LruCache<>(64);
  /**
   * Maps a token with a preview request in flight to the callbacks waiting for it.
   */
  private final HashMap<String, List<Reply<JSONObject>>> loading = new HashMap<>();
  /**
   * Set once the server is asked for a card and cleared when the card is rejected, the request
   * fails, or Delivery reports every target.
   */
  private boolean sharing;
  /**
   * The last serverTime seen, paired with elapsedRealtime when that response arrived.
   */
  private long serverSeconds;
  private long serverElapsedMs;

  interface Reply<T> {
    void accept(T value);
  }

  GroupInviteCards(ClientApplication client) {
    this.client = client;
    user = client.session.userId;
    sdkAppID = client.session.sdkAppId;
  }

  /**
   * Example: serverTime 1000 received at elapsed 50000 ms, and elapsed now 53500 ms, gives 1000 +
   * 3500/1000 = 1003. With no server time recorded yet, it uses the SDK server time, then the
   * device clock.
   */
  long nowSeconds() {
    if (serverSeconds > 0) {
      return serverSeconds + (SystemClock.elapsedRealtime() - serverElapsedMs) / 1_000;
    }
    long sdkTime = V2TIMManager.getInstance().getServerTime();
    return sdkTime > 0 ? sdkTime : System.currentTimeMillis() / 1_000;
  }

  void configure(ChatMessageListConfig config) {
    config.setCustomMessageRenderer(
        BUSINESS_ID,
        new GroupInviteRenderer(this),
        0,
        context -> "[群名片] " + GroupInviteRenderer.snapshot(context.getMessage()).optString("groupName"));
  }

  /**
   * Compares the app ID and user captured at construction with the current session and the IM
   * login user. When false, callbacks give up instead of acting for another account.
   */
  boolean sameAccount() {
    BusinessApi.Session session = client.session;
    return session != null && sdkAppID == session.sdkAppId
        && user.equals(session.userId)
        && user.equals(V2TIMManager.getInstance().getLoginUser());
  }

  static boolean visible(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed();
  }

  void share(Activity activity, String groupID) {
    if (sharing || !sameAccount()) {
      return;
    }
    // The account and sharing flag are checked again here because the picker can complete after
    // either has changed.
    new ForwardTargetSelectorDialog(activity, targets -> {
      if (!targets.isEmpty() && !sharing && sameAccount()) {
        sharing = true;
        JSONObject request = new JSONObject();
        try {
          request.put("groupID", groupID);
        } catch (JSONException error) {
          throw new IllegalStateException(error);
        }
        api(activity, PATH, request, body -> {
          JSONObject card;
          try {
            card = new JSONObject()
                .put("businessID", BUSINESS_ID)
                .put("version", 1)
                .put("token", body.getString("token"))
                .put("expiresAt", body.getLong("expiresAt"))
                .put("groupID", body.getString("groupID"))
                .put("groupName", body.getString("groupName"))
                .put("groupAvatar", body.optString("groupAvatar"));
            // Rejected with the same handling as a parse error, so sharing is reset and the user
            // is told.
            if (!groupID.equals(card.getString("groupID")) || card.getString("token").isEmpty()) {
              throw new JSONException("无效的群名片");
            }
          } catch (JSONException error) {
            sharing = false;
            toast(activity, "服务器返回了无效的群名片");
            return;
          }
          // sharing stays true until Delivery's last target reports.
          new Delivery(activity, targets, card).start();
        }, message -> {
          sharing = false;
          toast(activity, message);
        });
      }
      return Unit.INSTANCE;
    }).show();
  }

  void showApprovals(Activity activity, String groupID) {
    // The group ID is URI-encoded into the query. One entry without a positive id aborts the whole
    // list.
    api(activity, PATH + "-approvals?groupID=" + Uri.encode(groupID), null, body -> {
      if (!visible(activity)) {
        return;
      }
      JSONArray items = body.optJSONArray("items");
      if (items == null || items.length() == 0) {
        toast(activity, "暂无待处理的群名片申请");
        return;
      }
      String[] labels = new String[items.length()];
      for (int index = 0; index < labels.length; ++index) {
        JSONObject item = items.optJSONObject(index);
        if (item == null || item.optLong("id") <= 0) {
          toast(activity, "申请列表数据无效");
          return;
        }
        String nickname = item.optString("nickname").trim();
        labels[index] = nickname.isEmpty()
            ? item.optString("userID")
            : nickname + "（" + item.optString("userID") + "）";
      }
      new AlertDialog.Builder(activity)
          .setTitle("群名片申请")
          .setItems(labels, (dialog, which) -> {
            long id = items.optJSONObject(which).optLong("id");
            new AlertDialog.Builder(activity)
                .setTitle(labels[which])
                .setMessage("申请通过群名片加入此群")
                .setPositiveButton("同意", (ignored, button) -> review(activity, groupID, id, "approve"))
                .setNegativeButton("拒绝", (ignored, button) -> review(activity, groupID, id, "reject"))
                .setNeutralButton("取消", null)
                .show();
          })
          .setNegativeButton("关闭", null)
          .show();
    }, message -> toast(activity, message));
  }

  /**
   * On success it reloads the approvals list, so the handled request no longer appears.
   */
  private void review(Activity activity, String groupID, long id, String action) {
    JSONObject request = new JSONObject();
    try {
      request.put("action", action);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
    api(activity, PATH + "-approvals/" + id, request, ignored -> {
      toast(activity, "已处理");
      if (visible(activity)) {
        showApprovals(activity, groupID);
      }
    }, message -> toast(activity, message));
  }

  /**
   * A cached card younger than 30000 ms is returned at once. Otherwise, concurrent calls for the
   * same token share one request and all receive its result.
   */
  void preview(Activity activity, String token, Reply<JSONObject> callback) {
    Entry cached = previews.get(token);
    if (cached != null && SystemClock.elapsedRealtime() - cached.loadedAt < 30_000
        && sameAccount()) {
      callback.accept(cached.card);
      return;
    }
    List<Reply<JSONObject>> pending = loading.get(token);
    if (pending != null) {
      pending.add(callback);
      return;
    }
    ArrayList<Reply<JSONObject>> waiters = new ArrayList<>();
    waiters.add(callback);
    loading.put(token, waiters);
    api(activity, cardPath(token), null, body -> finishPreview(token, body), error -> {
      JSONObject missing = null;
      // api turns a 404 into this exact message, so a missing card is cached as
      // {"state":"missing"}. Other errors give waiters null and cache nothing.
      if ("群名片不存在或已失效".equals(error)) {
        try {
          missing = new JSONObject().put("state", "missing");
        } catch (JSONException exception) {
          throw new IllegalStateException(exception);
        }
      }
      finishPreview(token, missing);
    });
  }

  /**
   * Removing the loading entry lets the next preview for this token start a fresh request.
   */
  private void finishPreview(String token, JSONObject result) {
    if (result != null) {
      previews.put(token, new Entry(result));
    }
    List<Reply<JSONObject>> waiters = loading.remove(token);
    if (waiters != null) {
      for (Reply<JSONObject> waiter : waiters) {
        waiter.accept(result);
      }
    }
  }

  /**
   * Always fetches, skipping the cache and request merging, then refreshes the cache; a "joined"
   * state opens the chat.
   */
  void inspect(Activity activity, String token, Reply<JSONObject> callback) {
    api(activity, cardPath(token), null, body -> {
      previews.put(token, new Entry(body));
      callback.accept(body);
      if ("joined".equals(body.optString("state"))) {
        open(activity, body);
      }
    }, message -> {
      callback.accept(null);
      toast(activity, message);
    });
  }

  void redeem(Activity activity, String token, Reply<JSONObject> callback) {
    // Dropped first so a preview during or after the join cannot show the pre-join state.
    previews.remove(token);
    api(activity, cardPath(token) + "/join", new JSONObject(), body -> {
      if (!visible(activity) || !sameAccount()) {
        callback.accept(null);
        return;
      }
      String state = body.optString("state");
      String groupID = body.optString("groupID");
      // These states lead to a group, so an empty groupID makes the response invalid.
      if (("joined".equals(state) || "apply".equals(state) || "join_via_sdk".equals(state))
          && groupID.isEmpty()) {
        callback.accept(null);
        toast(activity, "服务器返回了无效的群名片");
        return;
      }
      // For these states the client joins through the SDK itself, then reads the card again to
      // learn the result. An SDK failure becomes a warning, shown only if the card is not yet
      // "joined".
      if ("apply".equals(state) || "join_via_sdk".equals(state)) {
        GroupStore.getShared().joinGroup(groupID, "通过群名片申请加入", new CompletionHandler() {
          @Override
          public void onSuccess() {
            verify(null);
          }

          @Override
          public void onFailure(int errorCode, String errorMessage) {
            verify("加群失败（" + errorCode + "）");
          }

          private void verify(String warning) {
            // Moves to the UI thread before checking the activity or calling api, which also reads
            // and writes state here.
            activity.runOnUiThread(() -> {
              if (!visible(activity) || !sameAccount()) {
                callback.accept(null);
                return;
              }
              api(activity, cardPath(token), null, refreshed -> {
                previews.put(token, new Entry(refreshed));
                callback.accept(refreshed);
                String refreshedState = refreshed.optString("state");
                if ("joined".equals(refreshedState)) {
                  open(activity, refreshed);
                  return;
                }
                if (warning != null) {
                  toast(activity, warning);
                } else if ("pending".equals(refreshedState)
                    || "approval_required".equals(refreshedState)) {
                  toast(activity, "申请已提交，请等待群审核");
                } else if ("ready".equals(refreshedState)) {
                  toast(activity, "加群请求已发送，请稍后查看");
                } else {
                  toast(activity, GroupInviteRenderer.label(refreshedState));
                }
              }, message -> {
                callback.accept(null);
                toast(activity, message);
              });
            });
          }
        });
        return;
      }
      // Any other state is cached and reported: "joined" opens the chat, and anything else is
      // shown as its label.
      previews.put(token, new Entry(body));
      callback.accept(body);
      if ("joined".equals(state)) {
        open(activity, body);
      } else {
        toast(activity, GroupInviteRenderer.label(state));
      }
    }, message -> {
      callback.accept(null);
      toast(activity, message);
    });
  }

  private void open(Activity activity, JSONObject card) {
    if (visible(activity) && sameAccount() && !card.optString("groupID").isEmpty()) {
      ChatActivity.open(
          activity,
          ConversationIDUtil.INSTANCE.fromGroup(card.optString("groupID")),
          card.optString("groupName"));
    }
  }

  private static String cardPath(String token) {
    // The token is encoded so it stays a single path segment.
    return PATH + "/" + Uri.encode(token);
  }

  /**
   * A null body means GET, otherwise POST. The session is captured on the calling thread, and both
   * callbacks run on the UI thread.
   */
  private void api(
      Activity activity,
      String path,
      JSONObject body,
      Reply<JSONObject> success,
      Reply<String> failure
  ) {
    BusinessApi.Session session = client.session;
    if (!sameAccount()) {
      failure.accept("请重新登录");
      return;
    }
    client.worker.execute(() -> {
      JSONObject response;
      try {
        response = body == null ? client.api.get(session, path) : client.api.post(session, path, body);
      } catch (Exception exception) {
        // A 404 becomes the card-missing message that preview relies on; a null message falls back
        // to a generic one.
        String message = exception instanceof BusinessApi.Failure
            && ((BusinessApi.Failure) exception).status == 404
            ? "群名片不存在或已失效"
            : exception.getMessage();
        activity.runOnUiThread(() -> failure.accept(
            message == null ? "暂时无法读取群名片" : message));
        return;
      }
      // Taken on the worker right after the response arrives, so the clock anchor is not shifted
      // by UI-thread queueing.
      long receivedMs = SystemClock.elapsedRealtime();
      activity.runOnUiThread(() -> {
        if (!sameAccount()) {
          failure.accept("账号已切换");
          return;
        }
        long serverTime = response.optLong("serverTime");
        // Only a response received no earlier than the recorded one updates the clock, so results
        // arriving out of order do not move it back.
        if (serverTime > 0 && receivedMs >= serverElapsedMs) {
          serverSeconds = serverTime;
          serverElapsedMs = receivedMs;
        }
        success.accept(response);
      });
    });
  }

  static void toast(Activity activity, String text) {
    if (visible(activity)) {
      Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
  }

  private static final class Entry {
    final JSONObject card;
    final long loadedAt = SystemClock.elapsedRealtime();

    Entry(JSONObject card) {
      this.card = card;
    }
  }

  /**
   * One per share. Every target leads to exactly one done call once its callbacks report, and the
   * last call clears sharing and shows a summary.
   */
  private final class Delivery {
    private final Activity activity;
    private final List<String> targets;
    private final String data;
    private final String summary;
    private int remaining;
    private int sent;
    private String lastError = "发送失败";

    Delivery(Activity activity, List<String> targets, JSONObject card) {
      this.activity = activity;
      this.targets = new ArrayList<>(targets);
      data = card.toString();
      summary = "[群名片] " + card.optString("groupName");
      remaining = targets.size();
    }

    void start() {
      for (String conversationID : targets) {
        String groupID = ConversationIDUtil.INSTANCE.groupIdOrNull(conversationID);
        String userID = ConversationIDUtil.INSTANCE.userIdOrNull(conversationID);
        if (groupID != null) {
          // A non-null reason counts that group as failed, with the reason as its error.
          GroupSendPermission.check(groupID, status -> {
            if (status.getReason() == null) {
              send(null, groupID);
            } else {
              done(status.getReason());
            }
          });
        } else if (userID != null) {
          send(userID, null);
        } else {
          done("会话无效");
        }
      }
    }

    private void send(String userID, String groupID) {
      if (!sameAccount()) {
        done("账号已切换");
        return;
      }
      // The conversation's input store sends it, so an open message list shows the card at once.
      MessageInputStore.create(userID != null ? ConversationIDUtil.INSTANCE.fromUser(userID)
          : ConversationIDUtil.INSTANCE.fromGroup(groupID)).sendMessage(
          new SendMessagePayload.CustomSendMessagePayload(data, summary, null),
          null,
          new CompletionHandler() {
            @Override
            public void onSuccess() {
              activity.runOnUiThread(() -> done(null));
            }

            @Override
            public void onFailure(int errorCode, String description) {
              activity.runOnUiThread(() -> done("发送失败（" + errorCode + "）"));
            }
          });
    }

    /**
     * Example: 3 targets with 2 sent and the last failure "会话无效" shows "已发送 2/3，会话无效". Only the
     * most recent error is kept.
     */
    private void done(String error) {
      if (error == null) {
        ++sent;
      } else {
        lastError = error;
      }
      if (--remaining != 0) {
        return;
      }
      sharing = false;
      toast(activity, sent == targets.size()
          ? "群名片已发送"
          : "已发送 " + sent + "/" + targets.size() + "，" + lastError);
    }
  }
}
