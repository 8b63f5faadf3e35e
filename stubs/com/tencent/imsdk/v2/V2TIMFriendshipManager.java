// Stand-in for the IM SDK: friends, friend applications and the blacklist on the in-memory server.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class V2TIMFriendshipManager {
    static final V2TIMFriendshipManager INSTANCE = new V2TIMFriendshipManager();

    V2TIMFriendshipManager() {}

    public void addFriendListener(V2TIMFriendshipListener listener) { if (listener != null) IMStore.friendListeners.addIfAbsent(listener); }

    public void removeFriendListener(V2TIMFriendshipListener listener) { IMStore.friendListeners.remove(listener); }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            List<V2TIMFriendInfo> list = new ArrayList<>();
            for (String id : me.friends.keySet()) list.add(IMStore.friendInfo(me, id));
            IMStore.ok(callback, list);
        });
    }

    /** Relation: 0 none, 1 the user is in my list only, 2 I am in theirs only, 3 both. */
    public void getFriendsInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        IMStore.run(callback, () -> {
            if (userIDList == null || userIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            List<V2TIMFriendInfoResult> list = new ArrayList<>();
            for (String id : userIDList) {
                if (IMStore.empty(id)) continue;
                int relation = (me.friends.containsKey(id) ? 1 : 0) | (IMStore.user(id).friends.containsKey(me.id) ? 2 : 0);
                list.add(new V2TIMFriendInfoResult(0, "", relation, IMStore.friendInfo(me, id)));
            }
            IMStore.ok(callback, list);
        });
    }

    public void setFriendInfo(V2TIMFriendInfo info, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            IMStore.Friend f = info == null || info.getUserID() == null ? null : me.friends.get(info.getUserID());
            if (f == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            // Only the remark is copied from info. The SDK can also change other friend fields,
            // such as custom friend info, but this stub ignores them.
            if (info.getFriendRemark() != null) f.remark = info.getFriendRemark();
            IMStore.ok(callback);
            List<V2TIMFriendInfo> list = new ArrayList<>();
            list.add(IMStore.friendInfo(me, info.getUserID()));
            for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendInfoChanged(list);
            IMStore.Conv c = me.convs.get("c2c_" + info.getUserID());
            if (c != null && c.shown) IMStore.changed(me, c, false, false);
        });
    }

    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        IMStore.run(callback, () -> {
            String to = application == null ? null : application.getUserID();
            IMStore.User me = IMStore.me();
            if (IMStore.empty(to) || to.equals(me.id)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User target = IMStore.user(to);
            if (target.blacklist.containsKey(me.id)) {
                IMStore.ok(callback, new V2TIMFriendOperationResult(to, IMStore.ERR_BLOCKED, IMStore.describe(IMStore.ERR_BLOCKED)));
                return;
            }
            if (me.friends.containsKey(to) && target.friends.containsKey(me.id)) {
                IMStore.ok(callback, new V2TIMFriendOperationResult(to, 0, ""));
                return;
            }
            if (target.profile.allowType == 2) {
                IMStore.ok(callback, new V2TIMFriendOperationResult(to, IMStore.ERR_NO_PERMISSION, "the user accepts no friends"));
                return;
            }
            String remark = application.getFriendRemark() == null ? "" : application.getFriendRemark();
            boolean askedMe = false;
            for (IMStore.FriendApp app : IMStore.friendApps) askedMe |= app.from.equals(to) && app.to.equals(me.id);
            if (target.profile.allowType == 0 || askedMe) {
                // A user who allows anyone, or who has asked me already, becomes my friend at once.
                if (askedMe) {
                    removeApps(me.id, to);
                    List<String> ids = new ArrayList<>();
                    ids.add(to);
                    for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendApplicationListDeleted(ids);
                }
                IMStore.ok(callback, new V2TIMFriendOperationResult(to, 0, ""));
                // No add type is read from the application, so befriend always links both users.
                // In the SDK, a one-way add type puts the target only in the caller's own friend
                // list.
                befriend(me, target, remark);
                return;
            }
            removeApps(me.id, to);
            IMStore.FriendApp app = new IMStore.FriendApp();
            app.from = me.id;
            app.to = to;
            app.wording = application.getAddWording() == null ? "" : application.getAddWording();
            app.source = application.getAddSource() == null ? "" : application.getAddSource();
            app.remark = remark;
            IMStore.friendApps.add(app);
            IMStore.ok(callback, new V2TIMFriendOperationResult(to, 0, ""));
            List<V2TIMFriendApplication> added = new ArrayList<>();
            added.add(view(app, me.id));
            for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendApplicationListAdded(added);
        });
    }

    /** Makes both users friends of each other and tells the logged-in one. */
    private static void befriend(IMStore.User me, IMStore.User other, String myRemark) {
        boolean added = !me.friends.containsKey(other.id);
        IMStore.Friend mine = me.friends.computeIfAbsent(other.id, k -> new IMStore.Friend());
        if (!IMStore.empty(myRemark)) mine.remark = myRemark;
        other.friends.computeIfAbsent(me.id, k -> new IMStore.Friend());
        if (added) {
            List<V2TIMFriendInfo> list = new ArrayList<>();
            list.add(IMStore.friendInfo(me, other.id));
            for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendListAdded(list);
        }
    }

    private static List<IMStore.FriendApp> removeApps(String a, String b) {
        List<IMStore.FriendApp> removed = new ArrayList<>();
        for (Iterator<IMStore.FriendApp> it = IMStore.friendApps.iterator(); it.hasNext(); ) {
            IMStore.FriendApp app = it.next();
            if (app.from.equals(a) && app.to.equals(b) || app.from.equals(b) && app.to.equals(a)) {
                removed.add(app);
                it.remove();
            }
        }
        return removed;
    }

    private static V2TIMFriendApplication view(IMStore.FriendApp app, String viewer) {
        V2TIMFriendApplication v = new V2TIMFriendApplication();
        boolean incoming = app.to.equals(viewer);
        v.userID = incoming ? app.from : app.to;
        V2TIMUserFullInfo p = IMStore.user(v.userID).profile;
        v.nickname = p.nickName == null ? "" : p.nickName;
        v.faceUrl = p.faceUrl == null ? "" : p.faceUrl;
        v.addSource = app.source;
        v.addWording = app.wording;
        v.addTime = app.time;
        v.type = incoming ? V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_COME_IN : V2TIMFriendApplication.V2TIM_FRIEND_APPLICATION_SEND_OUT;
        return v;
    }

    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        IMStore.run(callback, () -> {
            if (userIDList == null || userIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            List<V2TIMFriendOperationResult> results = new ArrayList<>();
            List<String> deleted = new ArrayList<>();
            for (String id : userIDList) {
                if (id != null && me.friends.remove(id) != null) {
                    if (deleteType == V2TIMFriendInfo.V2TIM_FRIEND_TYPE_BOTH) IMStore.user(id).friends.remove(me.id);
                    deleted.add(id);
                    results.add(new V2TIMFriendOperationResult(id, 0, ""));
                } else {
                    results.add(new V2TIMFriendOperationResult(id == null ? "" : id, IMStore.ERR_INVALID_PARAMETERS, "not a friend"));
                }
            }
            IMStore.ok(callback, results);
            if (!deleted.isEmpty()) for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendListDeleted(deleted);
        });
    }

    public void getFriendApplicationList(V2TIMValueCallback<V2TIMFriendApplicationResult> callback) {
        IMStore.run(callback, () -> {
            String me = IMStore.loginUser;
            List<V2TIMFriendApplication> list = new ArrayList<>();
            int unread = 0;
            for (IMStore.FriendApp app : IMStore.friendApps) {
                if (!app.to.equals(me) && !app.from.equals(me)) continue;
                list.add(view(app, me));
                if (app.to.equals(me) && !app.read) unread++;
            }
            IMStore.ok(callback, new V2TIMFriendApplicationResult(unread, list));
        });
    }

    /**
     * responseType is ignored here, and handle always makes both users friends of each other. In
     * the SDK, the agree-only response leaves a one-way friendship in which only the applicant
     * lists the accepting user, and only the agree-and-add response makes it mutual.
     */
    public void acceptFriendApplication(V2TIMFriendApplication application, int responseType, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        handle(application, true, callback);
    }

    public void refuseFriendApplication(V2TIMFriendApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        handle(application, false, callback);
    }

    private void handle(V2TIMFriendApplication application, boolean accept, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            String from = application == null ? null : application.getUserID();
            IMStore.FriendApp found = null;
            for (IMStore.FriendApp app : IMStore.friendApps) if (app.to.equals(me.id) && app.from.equals(from)) found = app;
            if (found == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            removeApps(me.id, from);
            IMStore.ok(callback, new V2TIMFriendOperationResult(from, 0, ""));
            List<String> ids = new ArrayList<>();
            ids.add(from);
            for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendApplicationListDeleted(ids);
            if (accept) {
                IMStore.User other = IMStore.user(from);
                other.friends.computeIfAbsent(me.id, k -> new IMStore.Friend()).remark = found.remark;
                befriend(me, other, "");
            }
        });
    }

    public void setFriendApplicationRead(V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            for (IMStore.FriendApp app : IMStore.friendApps) if (app.to.equals(IMStore.loginUser)) app.read = true;
            IMStore.ok(callback);
            for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendApplicationListRead();
        });
    }

    public void addToBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        IMStore.run(callback, () -> {
            if (userIDList == null || userIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            List<V2TIMFriendOperationResult> results = new ArrayList<>();
            List<V2TIMFriendInfo> added = new ArrayList<>();
            List<String> unfriended = new ArrayList<>();
            for (String id : userIDList) {
                if (IMStore.empty(id) || id.equals(me.id)) {
                    results.add(new V2TIMFriendOperationResult(id == null ? "" : id, IMStore.ERR_INVALID_PARAMETERS, "invalid user"));
                    continue;
                }
                if (me.blacklist.put(id, IMStore.now()) == null) added.add(IMStore.friendInfo(me, id));
                if (me.friends.remove(id) != null) unfriended.add(id);
                IMStore.user(id).friends.remove(me.id);
                results.add(new V2TIMFriendOperationResult(id, 0, ""));
            }
            IMStore.ok(callback, results);
            if (!unfriended.isEmpty()) for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onFriendListDeleted(unfriended);
            if (!added.isEmpty()) for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onBlackListAdd(added);
        });
    }

    public void deleteFromBlackList(List<String> userIDList, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        IMStore.run(callback, () -> {
            if (userIDList == null || userIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            List<V2TIMFriendOperationResult> results = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (String id : userIDList) {
                if (id != null && me.blacklist.remove(id) != null) {
                    removed.add(id);
                    results.add(new V2TIMFriendOperationResult(id, 0, ""));
                } else {
                    results.add(new V2TIMFriendOperationResult(id == null ? "" : id, IMStore.ERR_INVALID_PARAMETERS, "not in the blacklist"));
                }
            }
            IMStore.ok(callback, results);
            if (!removed.isEmpty()) for (V2TIMFriendshipListener l : IMStore.friendListeners) l.onBlackListDeleted(removed);
        });
    }

    public void getBlackList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            List<V2TIMFriendInfo> list = new ArrayList<>();
            for (String id : me.blacklist.keySet()) list.add(IMStore.friendInfo(me, id));
            IMStore.ok(callback, list);
        });
    }

    public void searchFriends(V2TIMFriendSearchParam param, V2TIMValueCallback<List<V2TIMFriendInfoResult>> callback) {
        IMStore.run(callback, () -> {
            if (param == null || param.keywordList == null || param.keywordList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            List<V2TIMFriendInfoResult> list = new ArrayList<>();
            for (String id : me.friends.keySet()) {
                V2TIMFriendInfo info = IMStore.friendInfo(me, id);
                List<String> fields = new ArrayList<>();
                if (param.searchUserID) fields.add(id);
                if (param.searchNickName) fields.add(info.getUserProfile().getNickName());
                if (param.searchRemark) fields.add(info.getFriendRemark());
                if (!containsAny(fields, param.keywordList)) continue;
                int relation = 1 | (IMStore.user(id).friends.containsKey(me.id) ? 2 : 0);
                list.add(new V2TIMFriendInfoResult(0, "", relation, info));
            }
            IMStore.ok(callback, list);
        });
    }

    static boolean containsAny(List<String> fields, List<String> keywords) {
        for (String f : fields) {
            if (f == null) continue;
            for (String k : keywords == null ? Collections.<String>emptyList() : keywords) {
                if (!IMStore.empty(k) && f.toLowerCase().contains(k.toLowerCase())) return true;
            }
        }
        return false;
    }
}
