// Stand-in for the IM SDK: the one in-memory "server" shared by every login of this process, and the main-thread dispatch.
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every user, friendship, group, conversation and message in static maps of this process, so
 * all of it lasts only while the process runs and is shared only by the logins made in it, unlike
 * the IM SDK, which keeps this data on its cloud service. Each call is posted to a main-thread
 * Handler through run. There it is checked against readiness, and then it changes the maps and
 * calls the registered listeners directly. deliver and tips copy a message into each recipient's
 * conversation, but only the logged-in user's listeners are told of it.
 */
final class IMStore {
    static final int ERR_IO = 6001;
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_NOT_READY = 6015;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_NO_PERMISSION = 10004;
    static final int ERR_NOT_MEMBER = 10007;
    static final int ERR_NO_GROUP = 10010;
    static final int ERR_ALREADY_MEMBER = 10013;
    static final int ERR_MUTED = 10017;
    static final int ERR_BLOCKED = 20007;
    static final int ERR_ASR_UNAVAILABLE = 140008;

    static final int ROLE_MEMBER = 200;
    static final int ROLE_ADMIN = 300;
    static final int ROLE_OWNER = 400;
    static final String ROBOT_PREFIX = "@RBT#";

    // Session of this process (one logged-in user at a time).
    static volatile String loginUser;
    static volatile boolean initialized;

    static final CopyOnWriteArrayList<V2TIMSDKListener> sdkListeners = new CopyOnWriteArrayList<>();
    static final CopyOnWriteArrayList<V2TIMAdvancedMsgListener> msgListeners = new CopyOnWriteArrayList<>();
    static final CopyOnWriteArrayList<V2TIMConversationListener> convListeners = new CopyOnWriteArrayList<>();
    static final CopyOnWriteArrayList<V2TIMGroupListener> groupListeners = new CopyOnWriteArrayList<>();
    static final CopyOnWriteArrayList<V2TIMFriendshipListener> friendListeners = new CopyOnWriteArrayList<>();

    // The "server": users, friendships, groups and every user's conversations. Changed on the main thread only.
    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<String, Group> groups = new ConcurrentHashMap<>();
    static final List<FriendApp> friendApps = new ArrayList<>();
    static final List<V2TIMGroupApplication> groupApps = new ArrayList<>();
    static final Map<String, V2TIMMessage> messages = new ConcurrentHashMap<>();
    static final Map<String, String> asrSessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    private static final AtomicLong c2cSeq = new AtomicLong();
    private static Handler handler;

    static final class User {
        final String id;
        final V2TIMUserFullInfo profile = new V2TIMUserFullInfo();
        final Map<String, Friend> friends = new LinkedHashMap<>();
        final Map<String, Long> blacklist = new LinkedHashMap<>();
        final Map<String, Conv> convs = new LinkedHashMap<>();
        final Map<String, LinkedHashSet<String>> convGroups = new LinkedHashMap<>();
        boolean robot;

        User(String id) {
            this.id = id;
            profile.userID = id;
            profile.nickName = "";
            profile.faceUrl = "";
            robot = id.startsWith(ROBOT_PREFIX);
            profile.allowType = robot ? 0 : 1;
        }
    }

    static final class Friend {
        String remark = "";
        final long addTime = now();
    }

    static final class FriendApp {
        String from;
        String to;
        String wording = "";
        String source = "";
        String remark = "";
        long time = now();
        boolean read;
    }

    static final class Member {
        final String id;
        int role = ROLE_MEMBER;
        final long joinTime = now();
        long muteUntil;
        String nameCard = "";

        Member(String id) { this.id = id; }
    }

    static final class Group {
        String id;
        String type = "Work";
        String name = "";
        String faceUrl = "";
        String notification = "";
        String introduction = "";
        boolean allMuted;
        int addOpt;
        int approveOpt = 2;
        String owner;
        long seq;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        final List<V2TIMMessage> pinned = new ArrayList<>();
    }

    static final class Conv {
        final String id;
        final String peer;
        final boolean group;
        final List<V2TIMMessage> msgs = new ArrayList<>();
        final List<V2TIMGroupAtInfo> atInfos = new ArrayList<>();
        final List<Long> marks = new ArrayList<>();
        int unread;
        boolean pinned;
        int recvOpt;
        String draft;
        long orderKey;
        boolean shown;

        Conv(String id) {
            this.id = id;
            group = id.startsWith("group_");
            peer = id.substring(group ? 6 : 4);
        }
    }

    private IMStore() {}

    // ---- basics ----

    static long now() { return System.currentTimeMillis() / 1000; }

    static long nextId() { return ids.incrementAndGet(); }

    static long nextC2CSeq() { return c2cSeq.incrementAndGet(); }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static boolean isMe(String userID) { return userID != null && userID.equals(loginUser); }

    static synchronized Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    static void post(Runnable r) { handler().post(r); }

    static void postDelayed(Runnable r, long ms) { handler().postDelayed(r, ms); }

    /** 0 when a user is logged in and the SDK is initialised, else the error code of that fault. */
    static int readiness() {
        if (loginUser == null) return ERR_NOT_LOGGED_IN;
        return initialized ? 0 : ERR_NOT_READY;
    }

    static String describe(int code) {
        switch (code) {
            case ERR_NOT_LOGGED_IN: return "not logged in";
            case ERR_NOT_READY: return "IM service not ready yet, retry later";
            case ERR_INVALID_PARAMETERS: return "invalid parameter";
            case ERR_NO_PERMISSION: return "no permission";
            case ERR_NOT_MEMBER: return "not a member of the group";
            case ERR_NO_GROUP: return "group not found";
            case ERR_ALREADY_MEMBER: return "already a group member";
            case ERR_MUTED: return "muted in the group";
            case ERR_BLOCKED: return "blocked by the peer";
            case ERR_ASR_UNAVAILABLE: return "speech recognition unavailable";
            default: return "failed";
        }
    }

    /** Runs {@code work} on the main thread once the session is ready; else reports the fault to {@code onError}. */
    static void run(V2TIMCallback cb, Runnable work) {
        post(() -> {
            int code = readiness();
            if (code != 0) {
                if (cb != null) cb.onError(code, describe(code));
            } else {
                work.run();
            }
        });
    }

    static <T> void run(V2TIMValueCallback<T> cb, Runnable work) {
        post(() -> {
            int code = readiness();
            if (code != 0) {
                if (cb != null) cb.onError(code, describe(code));
            } else {
                work.run();
            }
        });
    }

    static void ok(V2TIMCallback cb) { if (cb != null) cb.onSuccess(); }

    static <T> void ok(V2TIMValueCallback<T> cb, T value) { if (cb != null) cb.onSuccess(value); }

    static void fail(V2TIMCallback cb, int code) { if (cb != null) cb.onError(code, describe(code)); }

    static <T> void fail(V2TIMValueCallback<T> cb, int code) { if (cb != null) cb.onError(code, describe(code)); }

    // ---- users ----

    /** The user with this ID; an unknown ID becomes a user when first named. */
    static User user(String id) { return users.computeIfAbsent(id, User::new); }

    static User me() { return user(loginUser); }

    static String remarkOf(String userID) {
        if (loginUser == null || userID == null) return "";
        Friend f = me().friends.get(userID);
        return f == null ? "" : f.remark;
    }

    static boolean isRobot(String userID) { return userID != null && user(userID).robot; }

    static V2TIMUserFullInfo profile(String userID) { return user(userID).profile.copy(); }

    static V2TIMFriendInfo friendInfo(User owner, String userID) {
        V2TIMFriendInfo info = new V2TIMFriendInfo();
        info.setUserID(userID);
        Friend f = owner.friends.get(userID);
        info.setFriendRemark(f == null ? "" : f.remark);
        info.friendAddTime = f == null ? 0 : f.addTime;
        info.userProfile = profile(userID);
        return info;
    }

    // ---- groups ----

    static Member member(String groupID, String userID) {
        Group g = groupID == null ? null : groups.get(groupID);
        return g == null || userID == null ? null : g.members.get(userID);
    }

    static V2TIMGroupMemberFullInfo memberInfo(Group g, String userID) {
        V2TIMGroupMemberFullInfo info = new V2TIMGroupMemberFullInfo();
        info.setUserID(userID);
        V2TIMUserFullInfo p = user(userID).profile;
        info.nickName = p.nickName == null ? "" : p.nickName;
        info.faceUrl = p.faceUrl == null ? "" : p.faceUrl;
        info.friendRemark = remarkOf(userID);
        Member m = g == null ? null : g.members.get(userID);
        info.setNameCard(m == null ? "" : m.nameCard);
        if (m != null) {
            info.role = m.role;
            info.muteUntil = m.muteUntil;
            info.joinTime = m.joinTime;
        }
        return info;
    }

    static V2TIMGroupInfo groupInfo(Group g) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.setGroupID(g.id);
        info.setGroupType(g.type);
        info.setGroupName(g.name);
        info.setFaceUrl(g.faceUrl);
        info.setNotification(g.notification);
        info.setAllMuted(g.allMuted);
        info.setGroupAddOpt(g.addOpt);
        info.setGroupApproveOpt(g.approveOpt);
        info.introduction = g.introduction;
        info.memberCount = g.members.size();
        info.owner = g.owner == null ? "" : g.owner;
        Member self = loginUser == null ? null : g.members.get(loginUser);
        info.role = self == null ? 0 : self.role;
        info.joinTime = self == null ? 0 : self.joinTime;
        return info;
    }

    /** Adds a group notice to every member's history and tells the logged-in member. */
    static void tips(Group g, int type, String opUser, List<? extends V2TIMGroupMemberInfo> members,
                     List<V2TIMGroupChangeInfo> changes, List<V2TIMGroupMemberChangeInfo> memberChanges) {
        V2TIMMessage msg = new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_GROUP_TIPS,
                new V2TIMGroupTipsElem(type, memberInfo(g, opUser), members, changes, memberChanges));
        msg.msgID = "tips-" + nextId();
        msg.sender = opUser;
        msg.groupID = g.id;
        msg.timestamp = now();
        msg.seq = ++g.seq;
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        messages.put(msg.msgID, msg);
        List<String> ids = new ArrayList<>(g.members.keySet());
        for (V2TIMGroupMemberInfo m : members == null ? Collections.<V2TIMGroupMemberInfo>emptyList() : members) {
            if (!ids.contains(m.getUserID())) ids.add(m.getUserID());
        }
        for (String id : ids) deliver(user(id), "group_" + g.id, msg, false);
        if (ids.contains(loginUser)) {
            for (V2TIMAdvancedMsgListener l : msgListeners) l.onRecvNewMessage(msg);
        }
    }

    static V2TIMGroupChangeInfo change(int type, String value, boolean boolValue, int intValue) {
        return new V2TIMGroupChangeInfo(type, value == null ? "" : value, boolValue, intValue);
    }

    // ---- conversations ----

    static Conv conv(User u, String convID) { return u.convs.computeIfAbsent(convID, Conv::new); }

    /** Appends {@code msg} to one user's conversation, counts it unread if asked, and tells that user when logged in. */
    static void deliver(User u, String convID, V2TIMMessage msg, boolean unread) {
        Conv c = conv(u, convID);
        boolean isNew = !c.shown;
        c.shown = true;
        c.msgs.add(msg);
        c.orderKey = Math.max(c.orderKey + 1, msg.timestamp * 1000);
        if (unread) {
            c.unread++;
            if (c.group && msg.groupAtUserList.contains(u.id)) c.atInfos.add(new V2TIMGroupAtInfo(msg.seq, 1));
        }
        changed(u, c, isNew, unread);
    }

    /** Tells the logged-in user that one of their conversations is new or changed. */
    static void changed(User u, Conv c, boolean isNew, boolean unreadChanged) {
        if (c == null || !isMe(u.id)) return;
        List<V2TIMConversation> list = new ArrayList<>();
        list.add(snapshot(u, c));
        for (V2TIMConversationListener l : convListeners) {
            if (isNew) l.onNewConversation(list);
            else l.onConversationChanged(list);
        }
        if (unreadChanged) {
            long total = totalUnread(u);
            for (V2TIMConversationListener l : convListeners) l.onTotalUnreadMessageCountChanged(total);
        }
    }

    static long totalUnread(User u) {
        long total = 0;
        for (Conv c : u.convs.values()) if (c.shown && c.recvOpt == 0) total += c.unread;
        return total;
    }

    static V2TIMMessage lastMessage(Conv c) {
        return c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
    }

    static V2TIMConversation snapshot(User u, Conv c) {
        V2TIMConversation v = new V2TIMConversation();
        v.conversationID = c.id;
        v.type = c.group ? V2TIMConversation.V2TIM_GROUP : V2TIMConversation.V2TIM_C2C;
        if (c.group) {
            Group g = groups.get(c.peer);
            v.groupID = c.peer;
            v.groupType = g == null ? "" : g.type;
            v.showName = g == null || empty(g.name) ? c.peer : g.name;
            v.faceUrl = g == null ? "" : g.faceUrl;
        } else {
            v.userID = c.peer;
            V2TIMUserFullInfo p = user(c.peer).profile;
            Friend f = u.friends.get(c.peer);
            v.showName = f != null && !empty(f.remark) ? f.remark : !empty(p.nickName) ? p.nickName : c.peer;
            v.faceUrl = p.faceUrl == null ? "" : p.faceUrl;
        }
        v.lastMessage = lastMessage(c);
        v.draftText = c.draft;
        v.unreadCount = c.unread;
        v.pinned = c.pinned;
        v.recvOpt = c.recvOpt;
        v.groupAtInfoList = new ArrayList<>(c.atInfos);
        v.markList = new ArrayList<>(c.marks);
        for (Map.Entry<String, LinkedHashSet<String>> e : u.convGroups.entrySet()) {
            if (e.getValue().contains(c.id)) v.conversationGroupList.add(e.getKey());
        }
        v.orderKey = c.orderKey;
        return v;
    }

    static Conv convOfMessage(User u, V2TIMMessage msg) {
        if (msg.groupID != null) return u.convs.get("group_" + msg.groupID);
        String peer = msg.sender != null && msg.sender.equals(u.id) ? msg.receiver : msg.sender;
        return peer == null ? null : u.convs.get("c2c_" + peer);
    }

    /** The stored message with the ID of {@code msg} (the app may hand back its own reference). */
    static V2TIMMessage stored(V2TIMMessage msg) {
        if (msg == null || msg.msgID == null) return null;
        V2TIMMessage s = messages.get(msg.msgID);
        return s != null ? s : msg;
    }

    // ---- session ----

    static void login(String userID) {
        loginUser = userID;
        user(userID);
        if (initialized) post(IMStore::connected);
    }

    /**
     * Reports connecting, sync start, connect success and sync finish one right after another in a
     * single main-thread task, with no network step between them. The IM SDK instead reports these
     * as its connection to the service actually progresses.
     */
    static void connected() {
        if (loginUser == null) return;
        for (V2TIMSDKListener l : sdkListeners) l.onConnecting();
        for (V2TIMConversationListener l : convListeners) l.onSyncServerStart();
        for (V2TIMSDKListener l : sdkListeners) l.onConnectSuccess();
        for (V2TIMConversationListener l : convListeners) l.onSyncServerFinish();
        long total = totalUnread(me());
        for (V2TIMConversationListener l : convListeners) l.onTotalUnreadMessageCountChanged(total);
    }

    static void logout() {
        loginUser = null;
        asrSessions.clear();
    }
}
