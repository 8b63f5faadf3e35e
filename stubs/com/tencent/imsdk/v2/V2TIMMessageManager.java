// Stand-in for the IM SDK: creating, sending, storing and changing messages on the in-memory server.
package com.tencent.imsdk.v2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class V2TIMMessageManager {
    static final V2TIMMessageManager INSTANCE = new V2TIMMessageManager();

    V2TIMMessageManager() {}

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) { if (listener != null) IMStore.msgListeners.addIfAbsent(listener); }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) { IMStore.msgListeners.remove(listener); }

    // ---- creation ----

    public V2TIMMessage createTextMessage(String text) {
        return text == null ? null : new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_TEXT, new V2TIMTextElem(text));
    }

    public V2TIMMessage createAtSignedGroupMessage(V2TIMMessage message, List<String> atUserList) {
        if (message == null || message.getTextElem() == null) return null;
        V2TIMMessage m = new V2TIMMessage(message.elemType, message.elem);
        if (atUserList != null) m.groupAtUserList = new ArrayList<>(atUserList);
        return m;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        return IMStore.empty(imagePath) ? null : new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_IMAGE, new V2TIMImageElem(imagePath));
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        return IMStore.empty(soundPath) ? null : new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_SOUND, new V2TIMSoundElem(soundPath, duration));
    }

    public V2TIMMessage createVideoMessage(String videoFilePath, String type, int duration, String snapshotPath) {
        if (IMStore.empty(videoFilePath) || IMStore.empty(snapshotPath)) return null;
        return new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_VIDEO, new V2TIMVideoElem(videoFilePath, type, duration, snapshotPath));
    }

    public V2TIMMessage createFileMessage(String filePath, String fileName) {
        if (IMStore.empty(filePath)) return null;
        return new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_FILE, new V2TIMFileElem(filePath, IMStore.empty(fileName) ? new File(filePath).getName() : fileName));
    }

    public V2TIMMessage createFaceMessage(int index, byte[] data) {
        return new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_FACE, new V2TIMFaceElem(index, data));
    }

    public V2TIMMessage createCustomMessage(byte[] data, String description, byte[] extension) {
        return data == null ? null : new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_CUSTOM, new V2TIMCustomElem(data, description, extension));
    }

    public V2TIMMessage createMergerMessage(List<V2TIMMessage> messageList, String title, List<String> abstractList, String compatibleText) {
        if (messageList == null || messageList.isEmpty() || messageList.size() > 300 || IMStore.empty(compatibleText)) return null;
        List<V2TIMMessage> copies = new ArrayList<>();
        for (V2TIMMessage m : messageList) {
            if (m == null || m.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC && m.status != V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_IMPORTED) return null;
            copies.add(IMStore.stored(m).snapshot());
        }
        return new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_MERGER, new V2TIMMergerElem(title, abstractList, compatibleText, copies));
    }

    public V2TIMMessage createForwardMessage(V2TIMMessage message) {
        if (message == null || message.elem == null || message.elemType == V2TIMElem.V2TIM_ELEM_TYPE_GROUP_TIPS) return null;
        return new V2TIMMessage(message.elemType, message.elem.copy());
    }

    public V2TIMMessage createQuoteMessage(V2TIMMessage message, V2TIMMessage quoted) {
        if (message == null || quoted == null || IMStore.empty(quoted.msgID)) return null;
        message.quoteInfo = new V2TIMMessageQuoteInfo(quoted.msgID, quoted.timestamp, quoted.seq);
        return message;
    }

    // ---- sending and storing ----

    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        // The priority and offlinePushInfo arguments are ignored here, while the SDK uses them for
        // the group message priority and for offline push notifications.
        return send(message, receiver, groupID, onlineUserOnly, callback);
    }

    public String sendMessage(V2TIMMessage message, String receiver, String groupID, V2TIMSendMessageOption option,
                              V2TIMSendCallback<V2TIMMessage> callback) {
        return send(message, receiver, groupID, option != null && option.onlineUserOnly, callback);
    }

    private String send(V2TIMMessage msg, String receiver, String groupID, boolean onlineOnly, V2TIMSendCallback<V2TIMMessage> cb) {
        if (msg == null) {
            IMStore.post(() -> IMStore.fail(cb, IMStore.ERR_INVALID_PARAMETERS));
            return "";
        }
        if (IMStore.empty(msg.msgID)) msg.msgID = "msg-" + IMStore.nextId();
        msg.sender = IMStore.loginUser;
        msg.timestamp = IMStore.now();
        msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SENDING;
        IMStore.post(() -> {
            int code = deliver(msg, receiver, groupID, onlineOnly);
            if (code != 0) {
                msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_FAIL;
                IMStore.fail(cb, code);
                return;
            }
            if (cb != null && (msg.elemType >= V2TIMElem.V2TIM_ELEM_TYPE_IMAGE && msg.elemType <= V2TIMElem.V2TIM_ELEM_TYPE_FILE)) {
                // Media messages report only 0 and 100 here, whereas the SDK reports upload
                // progress step by step while the file uploads.
                cb.onProgress(0);
                cb.onProgress(100);
            }
            msg.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
            IMStore.ok(cb, msg);
            IMStore.User me = IMStore.user(msg.sender);
            if (!onlineOnly) IMStore.changed(me, IMStore.convOfMessage(me, msg), false, false);
            if (groupID == null && IMStore.isRobot(receiver) && msg.getTextElem() != null && !onlineOnly) {
                robotReply(receiver, msg.sender, msg.getTextElem().getText());
            }
        });
        return msg.msgID;
    }

    /** Puts a sent message into the histories of sender and receivers; returns 0 or the error code of the fault. */
    private static int deliver(V2TIMMessage msg, String receiver, String groupID, boolean onlineOnly) {
        int ready = IMStore.readiness();
        if (ready != 0) return ready;
        String me = msg.sender;
        if (!me.equals(IMStore.loginUser)) return IMStore.ERR_NOT_LOGGED_IN;
        String media = mediaPath(msg);
        if (media != null && !new File(media).isFile()) return IMStore.ERR_INVALID_PARAMETERS;
        if (!IMStore.empty(groupID)) {
            IMStore.Group g = IMStore.groups.get(groupID);
            if (g == null) return IMStore.ERR_NO_GROUP;
            IMStore.Member m = g.members.get(me);
            if (m == null) return IMStore.ERR_NOT_MEMBER;
            if (m.muteUntil > IMStore.now() || g.allMuted && m.role == IMStore.ROLE_MEMBER) return IMStore.ERR_MUTED;
            msg.groupID = groupID;
            msg.receiver = null;
            msg.seq = ++g.seq;
            IMStore.messages.put(msg.msgID, msg);
            if (onlineOnly) return 0;
            List<String> memberIDs = new ArrayList<>(g.members.keySet());
            for (String id : memberIDs) IMStore.deliver(IMStore.user(id), "group_" + groupID, msg, !id.equals(me));
            return 0;
        }
        if (IMStore.empty(receiver)) return IMStore.ERR_INVALID_PARAMETERS;
        if (IMStore.user(receiver).blacklist.containsKey(me)) return IMStore.ERR_BLOCKED;
        msg.groupID = null;
        msg.receiver = receiver;
        msg.seq = IMStore.nextC2CSeq();
        IMStore.messages.put(msg.msgID, msg);
        if (onlineOnly) return 0;
        IMStore.deliver(IMStore.user(me), "c2c_" + receiver, msg, false);
        if (!receiver.equals(me)) IMStore.deliver(IMStore.user(receiver), "c2c_" + me, msg, true);
        return 0;
    }

    private static String mediaPath(V2TIMMessage msg) {
        if (msg.elem instanceof V2TIMImageElem) return ((V2TIMImageElem) msg.elem).path;
        if (msg.elem instanceof V2TIMSoundElem) return ((V2TIMSoundElem) msg.elem).path;
        if (msg.elem instanceof V2TIMVideoElem) return ((V2TIMVideoElem) msg.elem).videoPath;
        if (msg.elem instanceof V2TIMFileElem) return ((V2TIMFileElem) msg.elem).path;
        return null;
    }

    /** A robot answers a text with a streamed reply that repeats it, piece by piece. */
    private static void robotReply(String robot, String to, String question) {
        V2TIMStreamElem stream = new V2TIMStreamElem();
        V2TIMMessage reply = new V2TIMMessage(V2TIMElem.V2TIM_ELEM_TYPE_STREAM, stream);
        reply.msgID = "msg-" + IMStore.nextId();
        stream.msgID = reply.msgID;
        reply.sender = robot;
        reply.receiver = to;
        reply.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        String text = question == null ? "" : question;
        int parts = Math.max(1, Math.min(3, text.length()));
        IMStore.postDelayed(() -> {
            reply.timestamp = IMStore.now();
            reply.seq = IMStore.nextC2CSeq();
            stream.markdown = text.substring(0, text.length() / parts);
            stream.data = stream.markdown.getBytes(StandardCharsets.UTF_8);
            stream.streamEnded = parts == 1;
            if (parts == 1) stream.markdown = text;
            IMStore.messages.put(reply.msgID, reply);
            IMStore.deliver(IMStore.user(robot), "c2c_" + to, reply, false);
            IMStore.deliver(IMStore.user(to), "c2c_" + robot, reply, true);
            if (IMStore.isMe(to)) for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvNewMessage(reply);
            if (stream.streamEnded) stream.finishTTS();
        }, 300);
        for (int i = 2; i <= parts; i++) {
            int step = i;
            IMStore.postDelayed(() -> {
                stream.markdown = text.substring(0, text.length() * step / parts);
                stream.data = stream.markdown.getBytes(StandardCharsets.UTF_8);
                stream.streamEnded = step == parts;
                IMStore.User u = IMStore.user(to);
                IMStore.Conv c = IMStore.convOfMessage(u, reply);
                if (c != null) IMStore.changed(u, c, false, false);
                if (IMStore.isMe(to)) for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvMessageModified(reply);
                if (stream.streamEnded) stream.finishTTS();
            }, 300 + 300L * (step - 1));
        }
    }

    public void insertC2CMessageToLocalStorage(V2TIMMessage message, String userID, String sender, V2TIMValueCallback<V2TIMMessage> callback) {
        insert(message, userID, null, sender, callback);
    }

    public void insertGroupMessageToLocalStorage(V2TIMMessage message, String groupID, String sender, V2TIMValueCallback<V2TIMMessage> callback) {
        insert(message, null, groupID, sender, callback);
    }

    private void insert(V2TIMMessage msg, String userID, String groupID, String sender, V2TIMValueCallback<V2TIMMessage> cb) {
        IMStore.run(cb, () -> {
            if (msg == null || IMStore.empty(sender) || IMStore.empty(userID) && IMStore.empty(groupID)) {
                IMStore.fail(cb, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            if (IMStore.empty(msg.msgID)) msg.msgID = "msg-" + IMStore.nextId();
            msg.sender = sender;
            msg.timestamp = IMStore.now();
            msg.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_IMPORTED;
            String convID;
            if (!IMStore.empty(groupID)) {
                IMStore.Group g = IMStore.groups.get(groupID);
                msg.groupID = groupID;
                msg.seq = g == null ? 0 : g.seq;
                convID = "group_" + groupID;
            } else {
                msg.receiver = sender.equals(me.id) ? userID : me.id;
                msg.seq = IMStore.nextC2CSeq();
                convID = "c2c_" + userID;
            }
            IMStore.messages.put(msg.msgID, msg);
            IMStore.deliver(me, convID, msg, false);
            IMStore.ok(cb, msg);
        });
    }

    // ---- history and lookup ----

    public void getHistoryMessageList(V2TIMMessageListGetOption option, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        IMStore.run(callback, () -> {
            if (option == null || IMStore.empty(option.getUserID()) == IMStore.empty(option.getGroupID())) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            String convID = IMStore.empty(option.getGroupID()) ? "c2c_" + option.getUserID() : "group_" + option.getGroupID();
            IMStore.Conv c = IMStore.me().convs.get(convID);
            List<V2TIMMessage> all = c == null ? new ArrayList<>() : new ArrayList<>(c.msgs);
            List<Integer> types = option.getMessageTypeList();
            if (types != null && !types.isEmpty()) all.removeIf(m -> !types.contains(m.elemType));
            List<Long> seqs = option.getMessageSeqList();
            if (seqs != null && !seqs.isEmpty()) {
                all.removeIf(m -> !seqs.contains(m.seq));
                IMStore.ok(callback, all);
                return;
            }
            int type = option.getGetType();
            // Cloud and local get types behave the same in this stub, since both read the
            // in-memory history, whereas the SDK pulls cloud types from the server and local types
            // from the device's database.
            boolean older = type == V2TIMMessageListGetOption.V2TIM_GET_CLOUD_OLDER_MSG || type == V2TIMMessageListGetOption.V2TIM_GET_LOCAL_OLDER_MSG;
            V2TIMMessage last = option.getLastMsg();
            long lastSeq = option.getLastMsgSeq();
            long begin = option.getGetTimeBegin();
            long period = option.getGetTimePeriod();
            int cursor = -1;
            if (last != null && last.msgID != null) {
                for (int i = 0; i < all.size(); i++) if (last.msgID.equals(all.get(i).msgID)) cursor = i;
                if (cursor < 0) {
                    IMStore.ok(callback, new ArrayList<>());
                    return;
                }
            }
            List<V2TIMMessage> picked = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                V2TIMMessage m = all.get(i);
                if (cursor >= 0 && (older ? i >= cursor : i <= cursor)) continue;
                if (cursor < 0 && lastSeq > 0 && (older ? m.seq > lastSeq : m.seq < lastSeq)) continue;
                if (cursor < 0 && lastSeq <= 0 && begin > 0) {
                    if (period > 0 ? (older ? m.timestamp < begin - period || m.timestamp > begin : m.timestamp < begin || m.timestamp > begin + period)
                            : (older ? m.timestamp >= begin : m.timestamp <= begin)) continue;
                }
                picked.add(m);
            }
            if (older) Collections.reverse(picked);
            int count = option.getCount() <= 0 ? 20 : option.getCount();
            IMStore.ok(callback, new ArrayList<>(picked.subList(0, Math.min(count, picked.size()))));
        });
    }

    public void findMessages(List<String> messageIDList, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMMessage> found = new ArrayList<>();
            IMStore.User me = IMStore.me();
            for (String id : messageIDList == null ? Collections.<String>emptyList() : messageIDList) {
                V2TIMMessage m = id == null ? null : IMStore.messages.get(id);
                IMStore.Conv c = m == null ? null : IMStore.convOfMessage(me, m);
                if (c != null && c.msgs.contains(m)) found.add(m);
            }
            IMStore.ok(callback, found);
        });
    }

    public void getPinnedGroupMessageList(String groupID, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = groupID == null ? null : IMStore.groups.get(groupID);
            if (g == null) IMStore.fail(callback, IMStore.ERR_NO_GROUP);
            else if (!g.members.containsKey(IMStore.loginUser)) IMStore.fail(callback, IMStore.ERR_NOT_MEMBER);
            else IMStore.ok(callback, new ArrayList<>(g.pinned));
        });
    }

    public void searchLocalMessages(V2TIMMessageSearchParam param, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        IMStore.run(callback, () -> {
            if (param == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            Map<String, List<V2TIMMessage>> hits = new LinkedHashMap<>();
            for (IMStore.Conv c : IMStore.me().convs.values()) {
                if (!IMStore.empty(param.conversationID) && !param.conversationID.equals(c.id)) continue;
                List<V2TIMMessage> list = new ArrayList<>();
                for (int i = c.msgs.size() - 1; i >= 0; i--) if (matches(c.msgs.get(i), param)) list.add(c.msgs.get(i));
                if (!list.isEmpty()) hits.put(c.id, list);
            }
            int size = param.getPageSize() <= 0 ? 20 : param.getPageSize();
            int from = Math.max(0, param.getPageIndex()) * size;
            List<V2TIMMessageSearchResultItem> items = new ArrayList<>();
            int total;
            if (!IMStore.empty(param.conversationID)) {
                List<V2TIMMessage> list = hits.containsKey(param.conversationID) ? hits.get(param.conversationID) : new ArrayList<>();
                total = list.size();
                if (from < total) {
                    items.add(new V2TIMMessageSearchResultItem(param.conversationID, total,
                            new ArrayList<>(list.subList(from, Math.min(total, from + size)))));
                }
            } else {
                List<String> ids = new ArrayList<>(hits.keySet());
                total = ids.size();
                for (int i = from; i < Math.min(total, from + size); i++) {
                    List<V2TIMMessage> list = hits.get(ids.get(i));
                    items.add(new V2TIMMessageSearchResultItem(ids.get(i), list.size(), list));
                }
            }
            IMStore.ok(callback, new V2TIMMessageSearchResult(total, items));
        });
    }

    private static boolean matches(V2TIMMessage m, V2TIMMessageSearchParam p) {
        if (m.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) return false;
        if (p.messageTypeList != null && !p.messageTypeList.isEmpty() && !p.messageTypeList.contains(m.elemType)) return false;
        if (p.senderUserIDList != null && !p.senderUserIDList.isEmpty() && !p.senderUserIDList.contains(m.sender)) return false;
        if (p.searchTimePosition > 0 && m.timestamp > p.searchTimePosition) return false;
        if (p.searchTimePeriod > 0 && m.timestamp < (p.searchTimePosition > 0 ? p.searchTimePosition : IMStore.now()) - p.searchTimePeriod) return false;
        List<String> keywords = new ArrayList<>();
        if (p.keywordList != null) for (String k : p.keywordList) if (!IMStore.empty(k)) keywords.add(k.toLowerCase());
        if (keywords.isEmpty()) return p.messageTypeList != null && !p.messageTypeList.isEmpty() || p.senderUserIDList != null && !p.senderUserIDList.isEmpty();
        String text = searchableText(m).toLowerCase();
        boolean all = p.keywordListMatchType == 1;
        for (String k : keywords) {
            boolean hit = text.contains(k);
            if (all && !hit) return false;
            if (!all && hit) return true;
        }
        return all;
    }

    private static String searchableText(V2TIMMessage m) {
        if (m.elem instanceof V2TIMTextElem) return String.valueOf(((V2TIMTextElem) m.elem).text);
        if (m.elem instanceof V2TIMCustomElem) return String.valueOf(((V2TIMCustomElem) m.elem).description);
        if (m.elem instanceof V2TIMFileElem) return String.valueOf(((V2TIMFileElem) m.elem).fileName);
        if (m.elem instanceof V2TIMMergerElem) return String.valueOf(((V2TIMMergerElem) m.elem).title);
        if (m.elem instanceof V2TIMStreamElem) return ((V2TIMStreamElem) m.elem).markdown;
        return "";
    }

    // ---- changes ----

    public void deleteMessages(List<V2TIMMessage> messages, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            if (messages == null || messages.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.User me = IMStore.me();
            Map<IMStore.Conv, Boolean> touched = new LinkedHashMap<>();
            for (V2TIMMessage m : messages) {
                V2TIMMessage s = IMStore.stored(m);
                IMStore.Conv c = s == null ? null : IMStore.convOfMessage(me, s);
                if (c != null && c.msgs.remove(s)) touched.put(c, true);
            }
            IMStore.ok(callback);
            for (IMStore.Conv c : touched.keySet()) IMStore.changed(me, c, false, false);
        });
    }

    public void revokeMessage(V2TIMMessage message, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || m.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            String me = IMStore.loginUser;
            IMStore.Member op = IMStore.member(m.groupID, me);
            // No time limit applies here, whereas the SDK by default lets a sender revoke a
            // message only within a configurable period after sending it.
            boolean allowed = me.equals(m.sender) || op != null && op.role > IMStore.ROLE_MEMBER;
            if (!allowed) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            m.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
            m.revokerInfo = IMStore.profile(me);
            IMStore.ok(callback);
            V2TIMUserFullInfo revoker = IMStore.profile(me);
            for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvMessageRevoked(m.msgID, revoker, "");
            IMStore.User u = IMStore.me();
            IMStore.Conv c = IMStore.convOfMessage(u, m);
            if (c != null) IMStore.changed(u, c, false, false);
        });
    }

    public void pinGroupMessage(String groupID, V2TIMMessage message, boolean isPinned, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            IMStore.Group g = groupID == null ? null : IMStore.groups.get(groupID);
            V2TIMMessage m = IMStore.stored(message);
            if (g == null) {
                IMStore.fail(callback, IMStore.ERR_NO_GROUP);
                return;
            }
            IMStore.Member op = g.members.get(IMStore.loginUser);
            if (op == null) {
                IMStore.fail(callback, IMStore.ERR_NOT_MEMBER);
                return;
            }
            if (op.role == IMStore.ROLE_MEMBER) {
                IMStore.fail(callback, IMStore.ERR_NO_PERMISSION);
                return;
            }
            if (m == null || !groupID.equals(m.groupID) || isPinned == g.pinned.contains(m)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            if (isPinned) g.pinned.add(m);
            else g.pinned.remove(m);
            IMStore.ok(callback);
            V2TIMGroupMemberInfo opInfo = IMStore.memberInfo(g, op.id);
            for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onGroupMessagePinned(groupID, m, isPinned, opInfo);
            IMStore.tips(g, isPinned ? 10 : 11, op.id, null, null, null);
        });
    }

    // ---- read receipts ----

    public void sendMessageReadReceipts(List<V2TIMMessage> messageList, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            if (messageList == null || messageList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            // The sender, not logged in now, reads this state later through getMessageReadReceipts.
            String me = IMStore.loginUser;
            for (V2TIMMessage msg : messageList) {
                V2TIMMessage m = IMStore.stored(msg);
                if (m != null && m.isNeedReadReceipt() && !me.equals(m.sender)) m.readers.add(me);
            }
            IMStore.ok(callback);
        });
    }

    private static V2TIMMessageReceipt receipt(V2TIMMessage m) {
        if (m.groupID == null) {
            boolean read = m.receiver != null && m.readers.contains(m.receiver);
            return new V2TIMMessageReceipt(m.msgID, read, read ? 1 : 0, read ? 0 : 1);
        }
        IMStore.Group g = IMStore.groups.get(m.groupID);
        int others = g == null ? 0 : g.members.size() - (g.members.containsKey(m.sender) ? 1 : 0);
        int read = m.readers.size();
        return new V2TIMMessageReceipt(m.msgID, false, read, Math.max(0, others - read));
    }

    public void getMessageReadReceipts(List<V2TIMMessage> messageList, V2TIMValueCallback<List<V2TIMMessageReceipt>> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMMessageReceipt> list = new ArrayList<>();
            for (V2TIMMessage msg : messageList == null ? Collections.<V2TIMMessage>emptyList() : messageList) {
                V2TIMMessage m = IMStore.stored(msg);
                if (m != null && m.msgID != null) list.add(receipt(m));
            }
            IMStore.ok(callback, list);
        });
    }

    public void getGroupMessageReadMemberList(V2TIMMessage message, int filter, long nextSeq, int count,
                                              V2TIMValueCallback<V2TIMGroupMessageReadMemberList> callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            IMStore.Group g = m == null || m.groupID == null ? null : IMStore.groups.get(m.groupID);
            if (g == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<String> ids = new ArrayList<>();
            for (String id : g.members.keySet()) {
                if (id.equals(m.sender)) continue;
                if (m.readers.contains(id) == (filter == 0)) ids.add(id);
            }
            int from = (int) Math.max(0, nextSeq);
            int to = Math.min(ids.size(), from + (count <= 0 ? 100 : count));
            List<V2TIMGroupMemberInfo> page = new ArrayList<>();
            for (int i = from; i < to; i++) page.add(IMStore.memberInfo(g, ids.get(i)));
            boolean finished = to >= ids.size();
            IMStore.ok(callback, new V2TIMGroupMessageReadMemberList(page, finished ? 0 : to, finished));
        });
    }

    // ---- extensions ----

    public void getMessageExtensions(V2TIMMessage message, V2TIMValueCallback<List<V2TIMMessageExtension>> callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || !m.isSupportMessageExtension()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMMessageExtension> list = new ArrayList<>();
            for (Map.Entry<String, String> e : m.extensions.entrySet()) list.add(extension(e.getKey(), e.getValue()));
            IMStore.ok(callback, list);
        });
    }

    private static V2TIMMessageExtension extension(String key, String value) {
        V2TIMMessageExtension x = new V2TIMMessageExtension();
        x.setExtensionKey(key);
        x.setExtensionValue(value);
        return x;
    }

    public void setMessageExtensions(V2TIMMessage message, List<V2TIMMessageExtension> extensions,
                                     V2TIMValueCallback<List<V2TIMMessageExtensionResult>> callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || !m.isSupportMessageExtension() || m.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC
                    || extensions == null || extensions.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMMessageExtensionResult> results = new ArrayList<>();
            List<V2TIMMessageExtension> changed = new ArrayList<>();
            for (V2TIMMessageExtension x : extensions) {
                if (x == null || IMStore.empty(x.getExtensionKey())) {
                    results.add(new V2TIMMessageExtensionResult(IMStore.ERR_INVALID_PARAMETERS, IMStore.describe(IMStore.ERR_INVALID_PARAMETERS), x == null ? extension("", "") : x));
                    continue;
                }
                String value = x.getExtensionValue() == null ? "" : x.getExtensionValue();
                m.extensions.put(x.getExtensionKey(), value);
                V2TIMMessageExtension done = extension(x.getExtensionKey(), value);
                changed.add(done);
                results.add(new V2TIMMessageExtensionResult(0, "", done));
            }
            IMStore.ok(callback, results);
            if (!changed.isEmpty()) for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvMessageExtensionsChanged(m.msgID, changed);
        });
    }

    public void deleteMessageExtensions(V2TIMMessage message, List<String> keys, V2TIMValueCallback<List<V2TIMMessageExtensionResult>> callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || !m.isSupportMessageExtension()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<String> targets = keys == null || keys.isEmpty() ? new ArrayList<>(m.extensions.keySet()) : new ArrayList<>(keys);
            List<V2TIMMessageExtensionResult> results = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            for (String key : targets) {
                String old = key == null ? null : m.extensions.remove(key);
                if (old != null) removed.add(key);
                results.add(new V2TIMMessageExtensionResult(0, "", extension(key == null ? "" : key, old == null ? "" : old)));
            }
            IMStore.ok(callback, results);
            if (!removed.isEmpty()) for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvMessageExtensionsDeleted(m.msgID, removed);
        });
    }

    // ---- reactions ----

    private static V2TIMMessageReaction reaction(String id, LinkedHashSet<String> users, int max) {
        List<V2TIMUserInfo> partial = new ArrayList<>();
        for (String u : users) {
            if (partial.size() >= max) break;
            partial.add(IMStore.profile(u));
        }
        return new V2TIMMessageReaction(id, users.size(), users.contains(IMStore.loginUser), partial);
    }

    public void getMessageReactions(List<V2TIMMessage> messageList, int maxUserCountPerReaction,
                                    V2TIMValueCallback<List<V2TIMMessageReactionResult>> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMMessageReactionResult> results = new ArrayList<>();
            int max = maxUserCountPerReaction <= 0 ? 10 : maxUserCountPerReaction;
            for (V2TIMMessage msg : messageList == null ? Collections.<V2TIMMessage>emptyList() : messageList) {
                V2TIMMessage m = IMStore.stored(msg);
                if (m == null || m.msgID == null) continue;
                List<V2TIMMessageReaction> list = new ArrayList<>();
                for (Map.Entry<String, LinkedHashSet<String>> e : m.reactions.entrySet()) list.add(reaction(e.getKey(), e.getValue(), max));
                results.add(new V2TIMMessageReactionResult(0, "", m.msgID, list));
            }
            IMStore.ok(callback, results);
        });
    }

    public void addMessageReaction(V2TIMMessage message, String reactionID, V2TIMCallback callback) {
        react(message, reactionID, true, callback);
    }

    public void removeMessageReaction(V2TIMMessage message, String reactionID, V2TIMCallback callback) {
        react(message, reactionID, false, callback);
    }

    private void react(V2TIMMessage message, String reactionID, boolean add, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || IMStore.empty(reactionID) || m.status != V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            LinkedHashSet<String> users = m.reactions.computeIfAbsent(reactionID, k -> new LinkedHashSet<>());
            boolean changed = add ? users.add(IMStore.loginUser) : users.remove(IMStore.loginUser);
            V2TIMMessageReaction state = reaction(reactionID, users, 10);
            if (users.isEmpty()) m.reactions.remove(reactionID);
            if (!changed) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            IMStore.ok(callback);
            List<V2TIMMessageReaction> list = new ArrayList<>();
            list.add(state);
            List<V2TIMMessageReactionChangeInfo> changes = new ArrayList<>();
            changes.add(new V2TIMMessageReactionChangeInfo(m.msgID, list));
            for (V2TIMAdvancedMsgListener l : IMStore.msgListeners) l.onRecvMessageReactionsChanged(changes);
        });
    }

    public void getAllUserListOfMessageReaction(V2TIMMessage message, String reactionID, int nextSeq, int count,
                                                V2TIMValueCallback<V2TIMMessageReactionUserResult> callback) {
        IMStore.run(callback, () -> {
            V2TIMMessage m = IMStore.stored(message);
            if (m == null || IMStore.empty(reactionID)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<String> users = new ArrayList<>(m.reactions.getOrDefault(reactionID, new LinkedHashSet<>()));
            int from = Math.max(0, nextSeq);
            int to = Math.min(users.size(), from + (count <= 0 ? 100 : count));
            List<V2TIMUserInfo> page = new ArrayList<>();
            for (int i = from; i < to; i++) page.add(IMStore.profile(users.get(i)));
            boolean finished = to >= users.size();
            IMStore.ok(callback, new V2TIMMessageReactionUserResult(page, finished ? 0 : to, finished));
        });
    }

    // ---- translation (no translator exists here: each text comes back as given) ----

    public void translateText(List<String> sourceTextList, String sourceLanguage, String targetLanguage,
                              V2TIMValueCallback<HashMap<String, String>> callback) {
        IMStore.run(callback, () -> {
            if (sourceTextList == null || sourceTextList.isEmpty() || IMStore.empty(targetLanguage)) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            HashMap<String, String> result = new HashMap<>();
            // The SDK gets these translations from a cloud translation service.
            for (String s : sourceTextList) if (s != null) result.put(s, s);
            IMStore.ok(callback, result);
        });
    }
}
