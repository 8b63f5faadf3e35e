/*
 * Sends one text message to a chosen set of friends and groups, one target at a time, and keeps a
 * per-account history of these sends in SharedPreferences. Before a batch starts, send checks the
 * account, claims a per-user slot in a static set so one user runs one batch at a time, and
 * reloads friends, joined groups and the block list to confirm each target. Batch then walks the
 * targets in order, checking group send permission, sending through the IM message manager and
 * saving the record after each step, so an interrupted run still leaves a partial history. SDK
 * callbacks are reposted to the main looper before they touch load or batch state.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.v2.V2TIMFriendInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageManager;
import com.tencent.imsdk.v2.V2TIMSendCallback;
import com.tencent.imsdk.v2.V2TIMSendMessageOption;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import io.trtc.tuikit.chat.uikit.components.common.GroupSendPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns group-send recipient loading, duplicate suppression and local send history. */
final class BroadcastStore {
  /**
   * Upper bound on distinct targets, checked after send has merged duplicates by key.
   */
  static final int MAX_TARGETS = 200;
  /**
   * Limit on the trimmed text, counted in Java chars through String.length.
   */
  static final int MAX_TEXT = 1000;

  /**
   * Error passed to callbacks whenever isCurrentAccount fails during a load, a send check or a
   * running batch.
   */
  private static final String ACCOUNT_CHANGED = "登录已变化，请重新进入群发助手";
  private static final long LOAD_TIMEOUT_MS = 20_000L;
  /**
   * Armed again for each target in sendTarget and cancelled in receive, so it bounds the wait for
   * one confirmation, not the whole batch.
   */
  private static final long SEND_TIMEOUT_MS = 60_000L;
  /**
   * Prefs key for a JSON array of record ids, newest first; each record's JSON is stored under its
   * own id.
   */
  private static final String ORDER_KEY = "history_order";
  /**
   * Caps both the ids kept in the order array and the records loadHistory returns.
   */
  private static final int MAX_RECORDS = 40;
  /**
   * A second send for the same user fails to add here until Batch.finish or a failed reload
   * removes the entry.
   */
  private static final Set<String> ACTIVE_SENDERS = new HashSet<>();

  /**
   * PENDING means sendMessage was called with no outcome yet; NOT_SENT means the text was never
   * handed to the SDK.
   */
  enum DeliveryState { SENT, FAILED, PENDING, NOT_SENT }

  static final class Target {
    final String id;
    final String name;
    final String faceUrl;
    final boolean isGroup;

    Target(String id, String name, String faceUrl, boolean isGroup) {
      this.id = id;
      // Blank or null names fall back to the id, so every target has a label.
      this.name = name == null || name.trim().isEmpty() ? id : name.trim();
      this.faceUrl = faceUrl == null ? "" : faceUrl;
      this.isGroup = isGroup;
    }

    /**
     * The prefix keeps a user and a group with the same id apart, for example "c:42" and "g:42".
     */
    String key() {
      return (isGroup ? "g:" : "c:") + id;
    }
  }

  static final class Result {
    final Target target;
    final DeliveryState delivery;
    final String error;

    Result(Target target, DeliveryState delivery, String error) {
      this.target = target;
      this.delivery = delivery;
      this.error = error;
    }

    /**
     * Writes a success flag beside delivery; fromJson reads the flag only when delivery cannot be
     * parsed.
     */
    JSONObject toJson() throws JSONException {
      return new JSONObject()
          .put("id", target.id)
          .put("name", target.name)
          .put("face", target.faceUrl)
          .put("group", target.isGroup)
          .put("delivery", delivery.name())
          .put("success", delivery == DeliveryState.SENT)
          .put("error", error);
    }

    static Result fromJson(JSONObject object) throws JSONException {
      Target target = new Target(object.getString("id"), object.optString("name"),
          object.optString("face"), object.optBoolean("group"));
      String error = object.optString("error");
      DeliveryState delivery;
      // A missing delivery field reads as "", which valueOf rejects. The state is then rebuilt:
      // success gives SENT, the unconfirmed-result text gives PENDING, an error ending with the
      // not-sent suffix gives NOT_SENT, and anything else gives FAILED.
      try {
        delivery = DeliveryState.valueOf(object.optString("delivery"));
      } catch (IllegalArgumentException ignored) {
        delivery = object.optBoolean("success") ? DeliveryState.SENT :
            "发送结果未确认".equals(error) ? DeliveryState.PENDING :
            error.endsWith("尚未发送") ? DeliveryState.NOT_SENT : DeliveryState.FAILED;
      }
      return new Result(target, delivery, error);
    }
  }

  static final class Record {
    final String id;
    final long createdAt;
    final String text;
    final List<Result> results;

    Record(String id, long createdAt, String text, List<Result> results) {
      this.id = id;
      this.createdAt = createdAt;
      this.text = text;
      this.results = Collections.unmodifiableList(new ArrayList<>(results));
    }

    JSONObject toJson() throws JSONException {
      JSONArray array = new JSONArray();
      for (Result result : results) array.put(result.toJson());
      return new JSONObject()
          .put("id", id).put("at", createdAt).put("text", text).put("results", array);
    }

    /**
     * One malformed result makes the whole record throw, and loadHistory then skips that record.
     */
    static Record fromJson(JSONObject object) throws JSONException {
      List<Result> results = new ArrayList<>();
      JSONArray array = object.getJSONArray("results");
      for (int index = 0; index < array.length(); index++) {
        results.add(Result.fromJson(array.getJSONObject(index)));
      }
      return new Record(object.getString("id"), object.getLong("at"),
          object.getString("text"), results);
    }
  }

  interface TargetsCallback {
    void onResult(List<Target> targets, String error);
  }

  /**
   * completed counts finished targets out of total; onComplete gets a null record when send
   * refuses before any batch exists.
   */
  interface SendCallback {
    void onProgress(int completed, int total);
    void onComplete(Record record, String error);
  }

  private final ClientApplication app;
  private final SharedPreferences prefs;
  private final String userId;
  private final Handler main = new Handler(Looper.getMainLooper());

  BroadcastStore(Context context, String userId) {
    // The application context must be a ClientApplication, or this cast throws.
    this.app = (ClientApplication) context.getApplicationContext();
    this.userId = userId;
    // Each user gets a separate prefs file; Uri.encode escapes ids with characters that are not
    // allowed in a file name.
    this.prefs = app.getSharedPreferences(
        "xltx_broadcast_" + Uri.encode(userId), Context.MODE_PRIVATE);
  }

  private interface TargetMapper<T> {
    Target map(T value);
  }

  private enum RecipientList { FRIENDS, GROUPS, BLOCKED }

  private interface RecipientRequest<T> {
    void fetch(V2TIMValueCallback<List<T>> callback);
  }

  /**
   * Gathers the three lists fetched together and reports exactly once, from the first of timeout
   * or last answer; finished blocks any later report.
   */
  private final class RecipientLoad {
    final TargetsCallback callback;
    final Map<RecipientList, List<Target>> lists = new EnumMap<>(RecipientList.class);
    boolean finished;
    boolean failed;
    /**
     * On timeout, lists that never answered are absent from the map and are treated like failures
     * in finish.
     */
    final Runnable timeout = () -> finish("好友或群聊加载超时，请重试");

    RecipientLoad(TargetsCallback callback) {
      this.callback = callback;
    }

    <T> void fetch(
        RecipientList list,
        RecipientRequest<T> request,
        TargetMapper<T> mapper) {
      // A synchronous throw from the SDK marks the list failed at once instead of waiting for the
      // timeout.
      try {
        request.fetch(new V2TIMValueCallback<List<T>>() {
          @Override public void onSuccess(List<T> value) {
            List<Target> result = new ArrayList<>();
            if (value != null) {
              for (T item : value) {
                Target target = mapper.map(item);
                if (target != null) result.add(target);
              }
            }
            // Mapping runs on the SDK callback thread; only the handoff to receive goes through
            // the main looper.
            main.post(() -> receive(list, result));
          }

          @Override public void onError(int code, String desc) {
            main.post(() -> receive(list, null));
          }
        });
      } catch (RuntimeException ignored) {
        receive(list, null);
      }
    }

    void receive(RecipientList list, List<Target> result) {
      // Ignores answers after finishing and a second answer for a list already recorded.
      if (finished || lists.containsKey(list)) return;
      // A failed list still counts as answered, so three answers end the load even if all failed.
      failed |= result == null;
      lists.put(list, result);
      if (lists.size() == RecipientList.values().length) {
        finish(failed ? "部分好友或群聊加载失败，可以重试" : null);
      }
    }

    void finish(String error) {
      if (finished) return;
      finished = true;
      main.removeCallbacks(timeout);
      if (!isCurrentAccount()) {
        callback.onResult(Collections.emptyList(), ACCOUNT_CHANGED);
        return;
      }

      Map<String, Target> merged = new LinkedHashMap<>();
      List<Target> friends = lists.get(RecipientList.FRIENDS);
      List<Target> groups = lists.get(RecipientList.GROUPS);
      List<Target> blocked = lists.get(RecipientList.BLOCKED);
      // Friends are added only when the block list also loaded, so a failed block-list fetch drops
      // every friend rather than risk including blocked users.
      if (friends != null && blocked != null) {
        Set<String> blockedIds = new HashSet<>();
        for (Target target : blocked) blockedIds.add(target.id);
        for (Target target : friends) {
          if (!blockedIds.contains(target.id)) merged.put(target.key(), target);
        }
      }
      // Groups go in after friends, so the LinkedHashMap lists friends first.
      if (groups != null) for (Target target : groups) merged.put(target.key(), target);
      callback.onResult(new ArrayList<>(merged.values()), error);
    }
  }

  void loadTargets(TargetsCallback callback) {
    main.post(() -> {
      if (!isCurrentAccount()) {
        callback.onResult(Collections.emptyList(), ACCOUNT_CHANGED);
        return;
      }
      RecipientLoad load = new RecipientLoad(callback);
      // The timeout is armed before the fetches, so even synchronous failures cancel it through
      // finish.
      main.postDelayed(load.timeout, LOAD_TIMEOUT_MS);
      load.fetch(RecipientList.FRIENDS, V2TIMManager.getFriendshipManager()::getFriendList, this::friendTarget);
      load.fetch(RecipientList.GROUPS, V2TIMManager.getGroupManager()::getJoinedGroupList, this::groupTarget);
      // Blocked entries use friendTarget too, only so that their ids can be matched against
      // friends.
      load.fetch(RecipientList.BLOCKED, V2TIMManager.getFriendshipManager()::getBlackList, this::friendTarget);
    });
  }

  private Target friendTarget(V2TIMFriendInfo value) {
    if (value == null || value.getUserID() == null || value.getUserID().isEmpty()) {
      return null;
    }
    // The user's own account is never a recipient.
    if (userId.equals(value.getUserID())) return null;
    V2TIMUserFullInfo profile = value.getUserProfile();
    // A non-blank friend remark wins over the profile nickname.
    String name = value.getFriendRemark();
    if ((name == null || name.trim().isEmpty()) && profile != null) {
      name = profile.getNickName();
    }
    return new Target(value.getUserID(), name,
        profile == null ? null : profile.getFaceUrl(), false);
  }

  private Target groupTarget(V2TIMGroupInfo value) {
    if (value == null || value.getGroupID() == null || value.getGroupID().isEmpty()) {
      return null;
    }
    return new Target(value.getGroupID(), value.getGroupName(), value.getFaceUrl(), true);
  }

  /**
   * Both the app session and the IM SDK login must match this store's userId.
   */
  private boolean isCurrentAccount() {
    BusinessApi.Session session = app.session;
    V2TIMManager manager = V2TIMManager.getInstance();
    return session != null && userId.equals(session.userId)
        && manager.getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED
        && userId.equals(manager.getLoginUser());
  }

  /**
   * Returns an empty list for another account. A missing record reads as "", fails to parse and is
   * skipped, so fewer than MAX_RECORDS may come back.
   */
  List<Record> loadHistory() {
    List<Record> records = new ArrayList<>();
    if (!isCurrentAccount()) return records;
    JSONArray order = historyOrder();
    for (int index = 0; index < order.length() && records.size() < MAX_RECORDS; index++) {
      String raw = prefs.getString(order.optString(index), "");
      try { records.add(Record.fromJson(new JSONObject(raw))); }
      catch (JSONException ignored) { }
    }
    return records;
  }

  /**
   * A corrupt index is treated as empty.
   */
  private JSONArray historyOrder() {
    try { return new JSONArray(prefs.getString(ORDER_KEY, "[]")); }
    catch (JSONException e) { return new JSONArray(); }
  }

  /**
   * Only the first save of a record adds it to the index; later saves overwrite the same key. With
   * 40 ids stored, the new id plus the 39 newest are kept and the oldest record's JSON is removed
   * in the same edit.
   */
  private void saveRecord(Record record, boolean appendToIndex) {
    try {
      SharedPreferences.Editor editor = prefs.edit()
          .putString(record.id, record.toJson().toString());
      if (appendToIndex) {
        JSONArray old = historyOrder();
        JSONArray order = new JSONArray().put(record.id);
        for (int index = 0; index < old.length(); index++) {
          String id = old.getString(index);
          if (order.length() < MAX_RECORDS) {
            order.put(id);
          } else {
            editor.remove(id);
          }
        }
        editor.putString(ORDER_KEY, order.toString());
      }
      // A JSON error before this point drops the whole edit, including the trimming.
      editor.apply();
    } catch (JSONException ignored) { }
  }

  void send(String rawText, List<Target> rawTargets, SendCallback callback) {
    final String text = rawText == null ? "" : rawText.trim();
    final Map<String, Target> requested = new LinkedHashMap<>();
    // putIfAbsent keeps the first occurrence of each key, so repeated targets are sent once.
    for (Target target : rawTargets) {
      if (target != null && target.id != null && !target.id.isEmpty()) {
        requested.putIfAbsent(target.key(), target);
      }
    }

    main.post(() -> {
      // Empty text, text over 1000 chars, no valid targets or more than 200 all get the same
      // refusal.
      if (text.isEmpty() || text.length() > MAX_TEXT || requested.isEmpty() || requested.size() > MAX_TARGETS) {
        callback.onComplete(null, "请确认已填写文字并选择发送对象");
        return;
      }
      if (!isCurrentAccount()) {
        callback.onComplete(null, ACCOUNT_CHANGED);
        return;
      }
      // From here every exit path must remove userId from ACTIVE_SENDERS, or this user can never
      // send again.
      if (!ACTIVE_SENDERS.add(userId)) {
        callback.onComplete(null, "上一条群发正在发送");
        return;
      }
      loadTargets((latestList, loadError) -> {
        // A load error with some targets still proceeds; targets that could not be confirmed later
        // become NOT_SENT.
        if (!isCurrentAccount() || (loadError != null && latestList.isEmpty())) {
          ACTIVE_SENDERS.remove(userId);
          callback.onComplete(null, isCurrentAccount() ? loadError : ACCOUNT_CHANGED);
          return;
        }
        Map<String, Target> latest = new LinkedHashMap<>();
        for (Target target : latestList) latest.put(target.key(), target);
        new Batch(text, requested, latest, callback).start();
      });
    });
  }

  private final class Batch {
    final String id = UUID.randomUUID().toString();
    final long createdAt = System.currentTimeMillis();
    final String text;
    final Map<String, Target> available;
    final SendCallback callback;
    /**
     * Results keep the requested order; next is the index being handled and only moves forward.
     */
    final List<Result> results = new ArrayList<>();
    int next;
    boolean finished;
    /**
     * If a confirmation does not arrive, the batch ends and that target stays PENDING in history.
     */
    final Runnable timeout = () -> finish("发送确认超时，请先核对聊天记录");

    Batch(String text, Map<String, Target> requested, Map<String, Target> available,
        SendCallback callback) {
      this.text = text;
      this.available = available;
      this.callback = callback;
      for (Target requestedTarget : requested.values()) {
        // Prefers the freshly loaded target so names and faces are current.
        Target current = available.get(requestedTarget.key());
        results.add(new Result(current != null ? current : requestedTarget,
            DeliveryState.NOT_SENT, ""));
      }
    }

    Record record() {
      return new Record(id, createdAt, text, results);
    }

    void start() {
      // The first save adds the record to the index, so history shows the batch before any send.
      saveRecord(record(), true);
      callback.onProgress(0, results.size());
      sendNext();
    }

    void sendNext() {
      if (!isCurrentAccount()) {
        finish(ACCOUNT_CHANGED);
        return;
      }
      // Targets missing from the reloaded lists are marked NOT_SENT without any send attempt.
      while (next < results.size() && !available.containsKey(results.get(next).target.key())) {
        results.set(next, new Result(results.get(next).target, DeliveryState.NOT_SENT,
            "无法确认好友或群聊，尚未发送"));
        next++;
      }
      if (next == results.size()) {
        finish(null);
        return;
      }
      final int index = next;
      Target target = results.get(index).target;
      if (target.isGroup) {
        GroupSendPermission.check(target.id, status -> {
          // Drops a permission answer that arrives after the batch ended or moved past this index.
          if (finished || index != next) return;
          if (!isCurrentAccount()) {
            finish(ACCOUNT_CHANGED);
            return;
          }
          // A reason from the permission check records NOT_SENT and moves on without calling the
          // SDK.
          if (status.getReason() != null) {
            recordDelivery(index, new Result(target, DeliveryState.NOT_SENT, status.getReason()));
          } else {
            sendTarget(index, target);
          }
        });
      } else {
        sendTarget(index, target);
      }
    }

    void sendTarget(int index, Target target) {
      // PENDING is saved before the call, so a run cut short shows an unconfirmed result rather
      // than NOT_SENT.
      results.set(index, new Result(target, DeliveryState.PENDING, ""));
      saveRecord(record(), false);
      main.postDelayed(timeout, SEND_TIMEOUT_MS);
      try {
        V2TIMMessageManager messages = V2TIMManager.getMessageManager();
        V2TIMMessage message = messages.createTextMessage(text);
        V2TIMSendMessageOption option = new V2TIMSendMessageOption();
        option.setPriority(0);
        option.setOnlineUserOnly(false);
        // Exactly one of user id and group id is set, depending on the target kind.
        messages.sendMessage(message, target.isGroup ? null : target.id,
            target.isGroup ? target.id : null, option, new V2TIMSendCallback<V2TIMMessage>() {
              @Override public void onSuccess(V2TIMMessage sent) {
                main.post(() -> receive(index, new Result(target, DeliveryState.SENT, "")));
              }

              @Override public void onError(int code, String desc) {
                // Error 10017 on a group send is shown with the muted-member reason; other codes
                // are shown with their number.
                String reason = target.isGroup && code == 10017
                    ? GroupSendPermission.Status.MEMBER_MUTED.getReason()
                    : "发送失败（" + code + "）";
                main.post(() -> receive(index, new Result(target, DeliveryState.FAILED, reason)));
              }

              @Override public void onProgress(int progress) {}
            });
      } catch (RuntimeException exception) {
        // A throw ends the whole batch, leaving this target PENDING.
        finish("发送中断，请先核对聊天记录");
      }
    }

    void receive(int index, Result result) {
      // Ignores callbacks for an index other than the current one or already settled.
      if (index != next || results.get(index).delivery != DeliveryState.PENDING) return;
      if (finished) {
        // A result arriving after finish updates the stored record, but only if trimming has not
        // removed it.
        if (prefs.contains(id)) {
          results.set(index, result);
          saveRecord(record(), false);
        }
        return;
      }
      main.removeCallbacks(timeout);
      recordDelivery(index, result);
    }

    /**
     * next advances before the save and progress call, so the count includes this target; sendNext
     * then handles the following one.
     */
    void recordDelivery(int index, Result result) {
      results.set(index, result);
      next++;
      saveRecord(record(), false);
      callback.onProgress(next, results.size());
      sendNext();
    }

    void finish(String error) {
      if (finished) return;
      finished = true;
      main.removeCallbacks(timeout);
      ACTIVE_SENDERS.remove(userId);
      Record record = record();
      saveRecord(record, false);
      // Full progress is reported only when the batch ends without an error.
      if (error == null) callback.onProgress(results.size(), results.size());
      callback.onComplete(record, error);
    }
  }
}
