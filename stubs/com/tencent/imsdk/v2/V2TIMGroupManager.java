// Stand-in for the IM SDK: groups, members, applications and attributes on the in-memory server.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class V2TIMGroupManager {
    static final V2TIMGroupManager INSTANCE = new V2TIMGroupManager();
    private static final String COMMUNITY_PREFIX = "@TGS#_";

    V2TIMGroupManager() {}

    /** Runs a group event on the listeners when the logged-in user belongs to the group (or {@code concerned} is true). */
    private static void emit(IMStore.Group g, boolean concerned, Consumer<V2TIMGroupListener> event) {
        if (!concerned && (g == null || !g.members.containsKey(IMStore.loginUser))) return;
        for (V2TIMGroupListener l : IMStore.groupListeners) event.accept(l);
    }

    /** The group, after checking the logged-in user is in it (and, if {@code admin}, is its owner or an admin); null after a failure. */
    private static IMStore.Group checked(String groupID, boolean admin, V2TIMCallback cb, V2TIMValueCallback<?> vcb) {
        IMStore.Group g = groupID == null ? null : IMStore.groups.get(groupID);
        int code = 0;
        if (g == null) code = IMStore.ERR_NO_GROUP;
        else if (!g.members.containsKey(IMStore.loginUser)) code = IMStore.ERR_NOT_MEMBER;
        else if (admin && g.members.get(IMStore.loginUser).role == IMStore.ROLE_MEMBER) code = IMStore.ERR_NO_PERMISSION;
        if (code == 0) return g;
        if (cb != null) IMStore.fail(cb, code);
        if (vcb != null) IMStore.fail(vcb, code);
        return null;
    }

    private static List<V2TIMGroupMemberInfo> infos(IMStore.Group g, List<String> ids) {
        List<V2TIMGroupMemberInfo> list = new ArrayList<>();
        for (String id : ids) list.add(IMStore.memberInfo(g, id));
        return list;
    }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(); }

    // ---- lifecycle ----

    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        IMStore.run(callback, () -> {
            if (info == null || IMStore.empty(info.getGroupType())) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            String type = lower(info.getGroupType());
            boolean community = type.equals("community");
            String id = info.getGroupID();
            if (IMStore.empty(id)) {
                do {
                    id = (community ? COMMUNITY_PREFIX : "@TGS#") + Long.toString(IMStore.nextId(), 36).toUpperCase();
                } while (IMStore.groups.containsKey(id));
            } else if (IMStore.groups.containsKey(id) || id.startsWith(COMMUNITY_PREFIX) != community) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.Group g = new IMStore.Group();
            g.id = id;
            g.type = info.getGroupType();
            g.name = info.getGroupName() == null ? "" : info.getGroupName();
            g.faceUrl = info.getFaceUrl() == null ? "" : info.getFaceUrl();
            g.notification = info.getNotification() == null ? "" : info.getNotification();
            g.allMuted = info.isAllMuted();
            g.addOpt = info.addOptSet() != null ? info.addOptSet() : type.equals("work") ? 0 : type.equals("public") ? 1 : 2;
            g.approveOpt = info.approveOptSet() != null ? info.approveOptSet() : 2;
            g.owner = IMStore.loginUser;
            IMStore.Member owner = new IMStore.Member(g.owner);
            owner.role = IMStore.ROLE_OWNER;
            g.members.put(g.owner, owner);
            List<String> invited = new ArrayList<>();
            for (V2TIMCreateGroupMemberInfo m : memberList == null ? Collections.<V2TIMCreateGroupMemberInfo>emptyList() : memberList) {
                if (m == null || IMStore.empty(m.getUserID()) || g.members.containsKey(m.getUserID())) continue;
                IMStore.Member member = new IMStore.Member(m.getUserID());
                member.role = m.getRole() == IMStore.ROLE_ADMIN ? IMStore.ROLE_ADMIN : IMStore.ROLE_MEMBER;
                g.members.put(member.id, member);
                invited.add(member.id);
            }
            IMStore.groups.put(id, g);
            IMStore.ok(callback, id);
            String gid = id;
            emit(g, false, l -> l.onGroupCreated(gid));
            IMStore.tips(g, 1, g.owner, null, null, null);
            if (!invited.isEmpty()) IMStore.tips(g, 2, g.owner, infos(g, invited), null, null);
        });
    }

    /**
     * join, quit and dismiss are package-private here. In the SDK, joining, quitting and
     * dismissing a group are public V2TIMManager methods (joinGroup, quitGroup, dismissGroup), not
     * group-manager methods.
     */
    void join(String groupID, String message, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = groupID == null ? null : IMStore.groups.get(groupID);
            String me = IMStore.loginUser;
            if (g == null) {
                IMStore.fail(callback, IMStore.ERR_NO_GROUP);
                return;
            }
            if (g.members.containsKey(me)) {
                IMStore.fail(callback, IMStore.ERR_ALREADY_MEMBER);
                return;
            }
            if (g.addOpt == 0) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            if (g.addOpt == 1) {
                IMStore.groupApps.removeIf(a -> a.groupID.equals(groupID) && a.fromUser.equals(me));
                V2TIMGroupApplication app = new V2TIMGroupApplication();
                app.groupID = groupID;
                app.fromUser = me;
                V2TIMUserFullInfo p = IMStore.user(me).profile;
                app.fromUserNickName = p.nickName == null ? "" : p.nickName;
                app.fromUserFaceUrl = p.faceUrl == null ? "" : p.faceUrl;
                app.addTime = IMStore.now();
                app.requestMsg = message == null ? "" : message;
                IMStore.groupApps.add(app);
                // Sent for approval: the caller hears success, and joins once an owner or admin accepts.
                IMStore.ok(callback);
                return;
            }
            addMember(g, me, me, false);
            IMStore.ok(callback);
        });
    }

    /** For the backend stand-in: a join request it approved puts the member into the group, as a server-side import. */
    public static void importMemberForBackend(String groupID, String userID) {
        IMStore.post(() -> {
            IMStore.Group g = IMStore.groups.get(groupID);
            if (g != null && !g.members.containsKey(userID)) addMember(g, userID, userID, false);
        });
    }

    /** For the backend stand-in: the group's name, or {@code unnamed} for a group without one or unknown here. */
    public static String groupNameForBackend(String groupID, String unnamed) {
        IMStore.Group g = IMStore.groups.get(groupID);
        return g == null || g.name.isEmpty() ? unnamed : g.name;
    }

    /** Puts {@code userID} into the group and tells everyone concerned (1 = joined, 2 = invited by {@code op}). */
    private static void addMember(IMStore.Group g, String userID, String op, boolean invited) {
        g.members.put(userID, new IMStore.Member(userID));
        List<String> ids = new ArrayList<>();
        ids.add(userID);
        List<V2TIMGroupMemberInfo> members = infos(g, ids);
        V2TIMGroupMemberInfo opInfo = IMStore.memberInfo(g, op);
        if (invited) emit(g, false, l -> l.onMemberInvited(g.id, opInfo, members));
        else emit(g, false, l -> l.onMemberEnter(g.id, members));
        IMStore.tips(g, invited ? 2 : 1, op, invited ? members : null, null, null);
    }

    void quit(String groupID, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, callback, null);
            if (g == null) return;
            String me = IMStore.loginUser;
            if (me.equals(g.owner)) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            IMStore.tips(g, 3, me, null, null, null);
            g.members.remove(me);
            IMStore.ok(callback);
            emit(g, true, l -> l.onQuitFromGroup(groupID));
        });
    }

    void dismiss(String groupID, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, callback, null);
            if (g == null) return;
            if (!IMStore.loginUser.equals(g.owner)) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            V2TIMGroupMemberInfo op = IMStore.memberInfo(g, g.owner);
            IMStore.groups.remove(groupID);
            IMStore.groupApps.removeIf(a -> a.groupID.equals(groupID));
            IMStore.ok(callback);
            emit(g, true, l -> l.onGroupDismissed(groupID, op));
        });
    }

    // ---- info ----

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMGroupInfo> list = new ArrayList<>();
            for (IMStore.Group g : IMStore.groups.values()) if (g.members.containsKey(IMStore.loginUser)) list.add(IMStore.groupInfo(g));
            IMStore.ok(callback, list);
        });
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        IMStore.run(callback, () -> {
            if (groupIDList == null || groupIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMGroupInfoResult> list = new ArrayList<>();
            for (String id : groupIDList) {
                IMStore.Group g = id == null ? null : IMStore.groups.get(id);
                if (g == null) {
                    V2TIMGroupInfo missing = new V2TIMGroupInfo();
                    missing.setGroupID(id);
                    list.add(new V2TIMGroupInfoResult(IMStore.ERR_NO_GROUP, IMStore.describe(IMStore.ERR_NO_GROUP), missing));
                } else {
                    list.add(new V2TIMGroupInfoResult(0, "", IMStore.groupInfo(g)));
                }
            }
            IMStore.ok(callback, list);
        });
    }

    /** Applies only the fields that were set; 1 name, 3 notification, 4 face, 8 mute all, 11 join option, 12 invite option. */
    public void setGroupInfo(V2TIMGroupInfo info, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(info == null ? null : info.getGroupID(), true, callback, null);
            if (g == null) return;
            List<V2TIMGroupChangeInfo> changes = new ArrayList<>();
            if (info.getGroupName() != null) {
                g.name = info.getGroupName();
                changes.add(IMStore.change(1, g.name, false, 0));
            }
            if (info.getNotification() != null) {
                g.notification = info.getNotification();
                changes.add(IMStore.change(3, g.notification, false, 0));
            }
            if (info.getFaceUrl() != null) {
                g.faceUrl = info.getFaceUrl();
                changes.add(IMStore.change(4, g.faceUrl, false, 0));
            }
            if (info.allMutedSet() != null) {
                g.allMuted = info.allMutedSet();
                changes.add(IMStore.change(8, "", g.allMuted, 0));
            }
            if (info.addOptSet() != null) {
                g.addOpt = info.addOptSet();
                changes.add(IMStore.change(11, "", false, g.addOpt));
            }
            if (info.approveOptSet() != null) {
                g.approveOpt = info.approveOptSet();
                changes.add(IMStore.change(12, "", false, g.approveOpt));
            }
            if (changes.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.ok(callback);
            emit(g, false, l -> l.onGroupInfoChanged(g.id, changes));
            if (info.allMutedSet() != null) emit(g, false, l -> l.onAllGroupMembersMuted(g.id, g.allMuted));
            IMStore.tips(g, 7, IMStore.loginUser, null, changes, null);
            for (IMStore.User u : IMStore.users.values()) {
                IMStore.Conv c = u.convs.get("group_" + g.id);
                if (c != null && c.shown) IMStore.changed(u, c, false, false);
            }
        });
    }

    public void getGroupAttributes(String groupID, List<String> keyList, V2TIMValueCallback<Map<String, String>> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, null, callback);
            if (g == null) return;
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, String> e : g.attributes.entrySet()) {
                if (keyList == null || keyList.isEmpty() || keyList.contains(e.getKey())) result.put(e.getKey(), e.getValue());
            }
            IMStore.ok(callback, result);
        });
    }

    public void setGroupAttributes(String groupID, HashMap<String, String> attributes, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, callback, null);
            if (g == null) return;
            if (attributes == null || attributes.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            g.attributes.putAll(attributes);
            Map<String, String> all = new HashMap<>(g.attributes);
            IMStore.ok(callback);
            emit(g, false, l -> l.onGroupAttributeChanged(groupID, all));
        });
    }

    // ---- members ----

    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, null, callback);
            if (g == null) return;
            List<String> ids = new ArrayList<>();
            for (IMStore.Member m : g.members.values()) {
                boolean keep = filter == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ALL
                        || (filter & V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_OWNER) != 0 && m.role == IMStore.ROLE_OWNER
                        || (filter & V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_ADMIN) != 0 && m.role == IMStore.ROLE_ADMIN
                        || (filter & V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_FILTER_COMMON) != 0 && m.role == IMStore.ROLE_MEMBER;
                if (keep) ids.add(m.id);
            }
            int from = (int) Math.max(0, nextSeq);
            int to = Math.min(ids.size(), from + 100);
            List<V2TIMGroupMemberFullInfo> page = new ArrayList<>();
            for (int i = from; i < to; i++) page.add(IMStore.memberInfo(g, ids.get(i)));
            IMStore.ok(callback, new V2TIMGroupMemberInfoResult(to >= ids.size() ? 0 : to, page));
        });
    }

    public void getGroupMembersInfo(String groupID, List<String> memberList, V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, null, callback);
            if (g == null) return;
            List<V2TIMGroupMemberFullInfo> list = new ArrayList<>();
            for (String id : memberList == null ? Collections.<String>emptyList() : memberList) {
                if (id != null && g.members.containsKey(id)) list.add(IMStore.memberInfo(g, id));
            }
            IMStore.ok(callback, list);
        });
    }

    public void setGroupMemberInfo(String groupID, V2TIMGroupMemberFullInfo info, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, callback, null);
            if (g == null) return;
            String target = info == null ? null : info.getUserID();
            IMStore.Member m = target == null ? null : g.members.get(target);
            IMStore.Member me = g.members.get(IMStore.loginUser);
            if (m == null || info.getNameCard() == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            if (m != me && me.role <= m.role) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            m.nameCard = info.getNameCard();
            IMStore.ok(callback);
            List<V2TIMGroupMemberChangeInfo> changes = new ArrayList<>();
            changes.add(new V2TIMGroupMemberChangeInfo(target, Math.max(0, m.muteUntil - IMStore.now())));
            emit(g, false, l -> l.onMemberInfoChanged(groupID, changes));
        });
    }

    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, true, callback, null);
            if (g == null) return;
            IMStore.Member m = userID == null ? null : g.members.get(userID);
            if (m == null || seconds < 0) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            if (g.members.get(IMStore.loginUser).role <= m.role) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            m.muteUntil = seconds == 0 ? 0 : IMStore.now() + seconds;
            IMStore.ok(callback);
            List<V2TIMGroupMemberChangeInfo> changes = new ArrayList<>();
            changes.add(new V2TIMGroupMemberChangeInfo(userID, seconds));
            emit(g, false, l -> l.onMemberInfoChanged(groupID, changes));
            List<String> ids = new ArrayList<>();
            ids.add(userID);
            IMStore.tips(g, 8, IMStore.loginUser, infos(g, ids), null, changes);
        });
    }

    public void setGroupMemberRole(String groupID, String userID, int role, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, true, callback, null);
            if (g == null) return;
            IMStore.Member m = userID == null ? null : g.members.get(userID);
            if (m == null || role != IMStore.ROLE_ADMIN && role != IMStore.ROLE_MEMBER || m.role == IMStore.ROLE_OWNER || m.role == role) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            if (!IMStore.loginUser.equals(g.owner)) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            m.role = role;
            IMStore.ok(callback);
            List<String> ids = new ArrayList<>();
            ids.add(userID);
            List<V2TIMGroupMemberInfo> members = infos(g, ids);
            V2TIMGroupMemberInfo op = IMStore.memberInfo(g, IMStore.loginUser);
            if (role == IMStore.ROLE_ADMIN) emit(g, false, l -> l.onGrantAdministrator(groupID, op, members));
            else emit(g, false, l -> l.onRevokeAdministrator(groupID, op, members));
            IMStore.tips(g, role == IMStore.ROLE_ADMIN ? 5 : 6, IMStore.loginUser, members, null, null);
        });
    }

    public void transferGroupOwner(String groupID, String userID, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, callback, null);
            if (g == null) return;
            if (!IMStore.loginUser.equals(g.owner)) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            IMStore.Member next = userID == null ? null : g.members.get(userID);
            if (next == null || userID.equals(g.owner)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            g.members.get(g.owner).role = IMStore.ROLE_MEMBER;
            next.role = IMStore.ROLE_OWNER;
            g.owner = userID;
            IMStore.ok(callback);
            List<V2TIMGroupChangeInfo> changes = new ArrayList<>();
            changes.add(IMStore.change(5, userID, false, 0));
            emit(g, false, l -> l.onGroupInfoChanged(groupID, changes));
            IMStore.tips(g, 7, IMStore.loginUser, null, changes, null);
        });
    }

    public void inviteUserToGroup(String groupID, List<String> userList, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, false, null, callback);
            if (g == null) return;
            if (userList == null || userList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            String me = IMStore.loginUser;
            if (g.members.get(me).role == IMStore.ROLE_MEMBER && g.approveOpt == 0) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            List<V2TIMGroupMemberOperationResult> results = new ArrayList<>();
            List<String> added = new ArrayList<>();
            for (String id : userList) {
                if (IMStore.empty(id) || g.members.containsKey(id) || added.contains(id)) {
                    results.add(new V2TIMGroupMemberOperationResult(id == null ? "" : id, 0));
                    continue;
                }
                added.add(id);
                results.add(new V2TIMGroupMemberOperationResult(id, 1));
            }
            for (String id : added) g.members.put(id, new IMStore.Member(id));
            IMStore.ok(callback, results);
            if (added.isEmpty()) return;
            List<V2TIMGroupMemberInfo> members = infos(g, added);
            V2TIMGroupMemberInfo op = IMStore.memberInfo(g, me);
            emit(g, false, l -> l.onMemberInvited(groupID, op, members));
            IMStore.tips(g, 2, me, members, null, null);
        });
    }

    public void kickGroupMember(String groupID, List<String> memberList, String reason, int duration,
                                V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = checked(groupID, true, null, callback);
            if (g == null) return;
            if (memberList == null || memberList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            int myRole = g.members.get(IMStore.loginUser).role;
            List<V2TIMGroupMemberOperationResult> results = new ArrayList<>();
            List<String> kicked = new ArrayList<>();
            for (String id : memberList) {
                IMStore.Member m = id == null ? null : g.members.get(id);
                boolean ok = m != null && myRole > m.role;
                if (ok) kicked.add(id);
                results.add(new V2TIMGroupMemberOperationResult(id == null ? "" : id, ok ? 1 : 0));
            }
            List<V2TIMGroupMemberInfo> members = infos(g, kicked);
            V2TIMGroupMemberInfo op = IMStore.memberInfo(g, IMStore.loginUser);
            if (!kicked.isEmpty()) IMStore.tips(g, 4, IMStore.loginUser, members, null, null);
            for (String id : kicked) g.members.remove(id);
            IMStore.ok(callback, results);
            if (!kicked.isEmpty()) emit(g, false, l -> l.onMemberKicked(groupID, op, members));
        });
    }

    // ---- applications ----

    public void getGroupApplicationList(V2TIMValueCallback<V2TIMGroupApplicationResult> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMGroupApplication> list = new ArrayList<>();
            int unread = 0;
            for (V2TIMGroupApplication a : IMStore.groupApps) {
                IMStore.Member m = IMStore.member(a.groupID, IMStore.loginUser);
                if (m == null || m.role == IMStore.ROLE_MEMBER) continue;
                list.add(a);
                if (!a.read) unread++;
            }
            IMStore.ok(callback, new V2TIMGroupApplicationResult(unread, list));
        });
    }

    public void acceptGroupApplication(V2TIMGroupApplication application, String reason, V2TIMCallback callback) {
        handle(application, true, reason, callback);
    }

    public void refuseGroupApplication(V2TIMGroupApplication application, String reason, V2TIMCallback callback) {
        handle(application, false, reason, callback);
    }

    private void handle(V2TIMGroupApplication application, boolean accept, String reason, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            V2TIMGroupApplication a = null;
            for (V2TIMGroupApplication x : IMStore.groupApps) {
                if (application != null && x.handleStatus == 0 && x.groupID.equals(application.getGroupID())
                        && x.fromUser.equals(application.getFromUser())) a = x;
            }
            if (a == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.Group g = checked(a.groupID, true, callback, null);
            if (g == null) return;
            a.handleStatus = 1;
            a.handleResult = accept ? 1 : 0;
            a.handledMsg = reason == null ? "" : reason;
            IMStore.groupApps.remove(a);
            IMStore.ok(callback);
            if (accept && !g.members.containsKey(a.fromUser)) addMember(g, a.fromUser, a.fromUser, false);
        });
    }

    public void setGroupApplicationRead(V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            for (V2TIMGroupApplication a : IMStore.groupApps) {
                IMStore.Member m = IMStore.member(a.groupID, IMStore.loginUser);
                if (m != null && m.role != IMStore.ROLE_MEMBER) a.read = true;
            }
            IMStore.ok(callback);
        });
    }

    // ---- search ----

    public void searchGroups(V2TIMGroupSearchParam param, V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        IMStore.run(callback, () -> {
            if (param == null || param.keywordList == null || param.keywordList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMGroupInfo> list = new ArrayList<>();
            for (IMStore.Group g : IMStore.groups.values()) {
                if (!g.members.containsKey(IMStore.loginUser)) continue;
                List<String> fields = new ArrayList<>();
                if (param.searchGroupID) fields.add(g.id);
                if (param.searchGroupName) fields.add(g.name);
                if (V2TIMFriendshipManager.containsAny(fields, param.keywordList)) list.add(IMStore.groupInfo(g));
            }
            IMStore.ok(callback, list);
        });
    }

    public void searchGroupMembers(V2TIMGroupMemberSearchParam param, V2TIMValueCallback<HashMap<String, List<V2TIMGroupMemberFullInfo>>> callback) {
        IMStore.run(callback, () -> {
            if (param == null || param.keywordList == null || param.keywordList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            HashMap<String, List<V2TIMGroupMemberFullInfo>> result = new HashMap<>();
            for (IMStore.Group g : IMStore.groups.values()) {
                if (!g.members.containsKey(IMStore.loginUser)) continue;
                if (param.groupIDList != null && !param.groupIDList.isEmpty() && !param.groupIDList.contains(g.id)) continue;
                List<V2TIMGroupMemberFullInfo> hits = new ArrayList<>();
                for (String id : g.members.keySet()) {
                    V2TIMGroupMemberFullInfo info = IMStore.memberInfo(g, id);
                    List<String> fields = new ArrayList<>();
                    if (param.searchMemberUserID) fields.add(id);
                    if (param.searchMemberNickName) fields.add(info.getNickName());
                    if (param.searchMemberRemark) fields.add(info.getFriendRemark());
                    if (param.searchMemberNameCard) fields.add(info.getNameCard());
                    if (V2TIMFriendshipManager.containsAny(fields, param.keywordList)) hits.add(info);
                }
                if (!hits.isEmpty()) result.put(g.id, hits);
            }
            IMStore.ok(callback, result);
        });
    }
}
