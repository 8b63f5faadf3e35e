// Stand-in for the IM SDK: the logged-in user's conversations (unread, pin, do-not-disturb, draft, marks) and conversation groups.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Keeps every conversation, mark and conversation group in process memory through IMStore and
 * answers each call from that state, with no round trip to the IM server, unlike the SDK, which
 * syncs these changes with the server and the user's other devices.
 */
public class V2TIMConversationManager {
    static final V2TIMConversationManager INSTANCE = new V2TIMConversationManager();

    V2TIMConversationManager() {}

    public void addConversationListener(V2TIMConversationListener listener) { if (listener != null) IMStore.convListeners.addIfAbsent(listener); }

    public void removeConversationListener(V2TIMConversationListener listener) { IMStore.convListeners.remove(listener); }

    public void getConversationList(List<String> conversationIDList, V2TIMValueCallback<List<V2TIMConversation>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            List<V2TIMConversation> list = new ArrayList<>();
            for (String id : conversationIDList == null ? Collections.<String>emptyList() : conversationIDList) {
                IMStore.Conv c = id == null ? null : me.convs.get(id);
                if (c != null && c.shown) list.add(IMStore.snapshot(me, c));
            }
            IMStore.ok(callback, list);
        });
    }

    /** All shown conversations of the logged-in user, pinned first, then by last activity. */
    public void getConversationList(V2TIMValueCallback<List<V2TIMConversation>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            List<V2TIMConversation> list = new ArrayList<>();
            for (IMStore.Conv c : me.convs.values()) if (c.shown) list.add(IMStore.snapshot(me, c));
            list.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(b.orderKey, a.orderKey));
            IMStore.ok(callback, list);
        });
    }

    /**
     * One page of the shown conversations that pass {@code filter} (unset fields pass all), in the
     * order of getConversationList; {@code nextSeq} is the index to start at, 0 for the first page.
     */
    public void getConversationListByFilter(V2TIMConversationListFilter filter, long nextSeq, int count,
                                            V2TIMValueCallback<V2TIMConversationResult> callback) {
        getConversationList(new V2TIMValueCallback<List<V2TIMConversation>>() {
            @Override
            public void onSuccess(List<V2TIMConversation> all) {
                List<V2TIMConversation> matched = new ArrayList<>();
                for (V2TIMConversation v : all) if (filter == null || matches(filter, v)) matched.add(v);
                int from = (int) Math.min(Math.max(nextSeq, 0), matched.size());
                int to = Math.min(from + Math.max(count, 1), matched.size());
                callback.onSuccess(new V2TIMConversationResult(to, to >= matched.size(), new ArrayList<>(matched.subList(from, to))));
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    private static boolean matches(V2TIMConversationListFilter f, V2TIMConversation v) {
        if (f.conversationType != 0 && f.conversationType != v.type) return false;
        if (f.conversationGroup != null && !v.conversationGroupList.contains(f.conversationGroup)) return false;
        if (f.markType != 0 && !v.markList.contains(f.markType)) return false;
        if (f.hasUnreadCount && v.unreadCount == 0) return false;
        return !f.hasGroupAtInfo || !v.groupAtInfoList.isEmpty();
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        IMStore.run(callback, () -> IMStore.ok(callback, IMStore.totalUnread(IMStore.me())));
    }

    /** Applies {@code change} to one shown conversation and reports it; fails with 6017 for an unknown ID. */
    private static void update(String conversationID, V2TIMCallback callback, boolean unreadChanged, java.util.function.Consumer<IMStore.Conv> change) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            IMStore.Conv c = conversationID == null ? null : me.convs.get(conversationID);
            if (c == null || !c.shown) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            change.accept(c);
            IMStore.ok(callback);
            IMStore.changed(me, c, false, unreadChanged);
        });
    }

    public void pinConversation(String conversationID, boolean isPinned, V2TIMCallback callback) {
        update(conversationID, callback, false, c -> c.pinned = isPinned);
    }

    public void setConversationDraft(String conversationID, String draftText, V2TIMCallback callback) {
        update(conversationID, callback, false, c -> c.draft = draftText == null || draftText.isEmpty() ? null : draftText);
    }

    /** 0 receive and notify, 1 do not receive, 2 receive without notifying (not counted in the total unread). */
    public void setConversationReceiveMessageOpt(String conversationID, int opt, V2TIMCallback callback) {
        update(conversationID, callback, true, c -> c.recvOpt = opt);
    }

    public void cleanConversationUnreadMessageCount(String conversationID, V2TIMCallback callback) {
        update(conversationID, callback, true, c -> {
            c.unread = 0;
            c.atInfos.clear();
        });
    }

    public void markConversation(List<String> conversationIDList, long markType, boolean enableMark,
                                 V2TIMValueCallback<List<V2TIMConversationOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            List<V2TIMConversationOperationResult> results = new ArrayList<>();
            for (String id : conversationIDList == null ? Collections.<String>emptyList() : conversationIDList) {
                IMStore.Conv c = id == null ? null : me.convs.get(id);
                if (c == null || !c.shown) {
                    results.add(new V2TIMConversationOperationResult(id, IMStore.ERR_INVALID_PARAMETERS, "no such conversation"));
                    continue;
                }
                c.marks.remove(Long.valueOf(markType));
                if (enableMark) c.marks.add(markType);
                results.add(new V2TIMConversationOperationResult(id, 0, ""));
                IMStore.changed(me, c, false, false);
            }
            IMStore.ok(callback, results);
        });
    }

    /** Removes the conversation and its local history for the logged-in user. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            IMStore.Conv c = conversationID == null ? null : me.convs.remove(conversationID);
            if (c == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            for (LinkedHashSet<String> group : me.convGroups.values()) group.remove(conversationID);
            IMStore.ok(callback);
            List<String> ids = new ArrayList<>();
            ids.add(conversationID);
            for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationDeleted(ids);
            long total = IMStore.totalUnread(me);
            for (V2TIMConversationListener l : IMStore.convListeners) l.onTotalUnreadMessageCountChanged(total);
        });
    }

    /** Empties the local history of a conversation but keeps the conversation. */
    public void clearHistoryMessage(String conversationID, V2TIMCallback callback) {
        update(conversationID, callback, true, c -> {
            c.msgs.clear();
            c.unread = 0;
            c.atInfos.clear();
        });
    }

    // ---- conversation groups ----

    public void getConversationGroupList(V2TIMValueCallback<List<String>> callback) {
        IMStore.run(callback, () -> IMStore.ok(callback, new ArrayList<>(IMStore.me().convGroups.keySet())));
    }

    public void createConversationGroup(String groupName, List<String> conversationIDList,
                                        V2TIMValueCallback<List<V2TIMConversationOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            if (IMStore.empty(groupName) || me.convGroups.containsKey(groupName) || conversationIDList == null || conversationIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            me.convGroups.put(groupName, new LinkedHashSet<>());
            List<V2TIMConversation> added = new ArrayList<>();
            List<V2TIMConversationOperationResult> results = addAll(me, groupName, conversationIDList, added);
            IMStore.ok(callback, results);
            for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationGroupCreated(groupName, added);
        });
    }

    private static List<V2TIMConversationOperationResult> addAll(IMStore.User me, String groupName, List<String> ids, List<V2TIMConversation> added) {
        List<V2TIMConversationOperationResult> results = new ArrayList<>();
        LinkedHashSet<String> group = me.convGroups.get(groupName);
        for (String id : ids) {
            IMStore.Conv c = id == null ? null : me.convs.get(id);
            if (c == null || !c.shown) {
                results.add(new V2TIMConversationOperationResult(id, IMStore.ERR_INVALID_PARAMETERS, "no such conversation"));
                continue;
            }
            if (group.add(id)) added.add(IMStore.snapshot(me, c));
            results.add(new V2TIMConversationOperationResult(id, 0, ""));
        }
        return results;
    }

    public void addConversationsToGroup(String groupName, List<String> conversationIDList,
                                        V2TIMValueCallback<List<V2TIMConversationOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            if (groupName == null || !me.convGroups.containsKey(groupName) || conversationIDList == null || conversationIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMConversation> added = new ArrayList<>();
            List<V2TIMConversationOperationResult> results = addAll(me, groupName, conversationIDList, added);
            IMStore.ok(callback, results);
            if (!added.isEmpty()) for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationsAddedToGroup(groupName, added);
        });
    }

    public void deleteConversationsFromGroup(String groupName, List<String> conversationIDList,
                                             V2TIMValueCallback<List<V2TIMConversationOperationResult>> callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            LinkedHashSet<String> group = groupName == null ? null : me.convGroups.get(groupName);
            if (group == null || conversationIDList == null || conversationIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMConversationOperationResult> results = new ArrayList<>();
            List<V2TIMConversation> removed = new ArrayList<>();
            for (String id : conversationIDList) {
                if (id != null && group.remove(id)) {
                    removed.add(IMStore.snapshot(me, me.convs.get(id)));
                    results.add(new V2TIMConversationOperationResult(id, 0, ""));
                } else {
                    results.add(new V2TIMConversationOperationResult(id, IMStore.ERR_INVALID_PARAMETERS, "not in the group"));
                }
            }
            IMStore.ok(callback, results);
            if (!removed.isEmpty()) for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationsDeletedFromGroup(groupName, removed, 0);
        });
    }

    public void deleteConversationGroup(String groupName, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            if (groupName == null || IMStore.me().convGroups.remove(groupName) == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.ok(callback);
            for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationGroupDeleted(groupName);
        });
    }

    public void renameConversationGroup(String oldName, String newName, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.User me = IMStore.me();
            if (oldName == null || IMStore.empty(newName) || !me.convGroups.containsKey(oldName) || me.convGroups.containsKey(newName)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            java.util.Map<String, LinkedHashSet<String>> renamed = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, LinkedHashSet<String>> e : me.convGroups.entrySet()) {
                renamed.put(e.getKey().equals(oldName) ? newName : e.getKey(), e.getValue());
            }
            me.convGroups.clear();
            me.convGroups.putAll(renamed);
            IMStore.ok(callback);
            for (V2TIMConversationListener l : IMStore.convListeners) l.onConversationGroupNameChanged(oldName, newName);
        });
    }
}
