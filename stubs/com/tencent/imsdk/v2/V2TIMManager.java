// Stand-in for the IM SDK: the entry point (session, profiles, group join/quit, experimental APIs) over the in-memory server.
package com.tencent.imsdk.v2;

import android.content.Context;
import com.tencent.imsdk.common.IMContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    private static final V2TIMManager INSTANCE = new V2TIMManager();

    V2TIMManager() {}

    public static V2TIMManager getInstance() { return INSTANCE; }

    public static V2TIMMessageManager getMessageManager() { return V2TIMMessageManager.INSTANCE; }

    public static V2TIMConversationManager getConversationManager() { return V2TIMConversationManager.INSTANCE; }

    public static V2TIMGroupManager getGroupManager() { return V2TIMGroupManager.INSTANCE; }

    public static V2TIMFriendshipManager getFriendshipManager() { return V2TIMFriendshipManager.INSTANCE; }

    public static V2TIMSignalingManager getSignalingManager() { return V2TIMSignalingManager.INSTANCE; }

    /**
     * For the engine stand-in: logs {@code userID} in to this in-memory IM service (the code has no IM login call of its own).
     * Once initSDK has run too, the SDK and conversation listeners hear onConnectSuccess and the sync events.
     */
    public static void loginForEngine(String userID) {
        if (userID == null || userID.isEmpty()) throw new IllegalArgumentException("userID is empty");
        IMStore.login(userID);
    }

    /** For the engine stand-in: logs the current user out; the data stays on the in-memory server. */
    public static void logoutForEngine() { IMStore.logout(); }

    /** Marks a user as an AI robot that answers texts with a streamed reply (IDs starting with "@RBT#" are robots already). */
    public static void markRobotForEngine(String userID) {
        if (userID == null || userID.isEmpty()) return;
        IMStore.post(() -> {
            IMStore.User u = IMStore.user(userID);
            u.robot = true;
            u.profile.allowType = 0;
        });
    }

    /** For the backend stand-in: imports an account with its nickname into this in-memory IM service (on register or rename). */
    public static void importAccountForBackend(String userID, String nickname) {
        IMStore.post(() -> IMStore.user(userID).profile.nickName = nickname);
    }

    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        IMContext.getInstance().setApplicationContext(context);
        boolean first = !IMStore.initialized;
        IMStore.initialized = true;
        if (first && IMStore.loginUser != null) IMStore.post(IMStore::connected);
        return true;
    }

    public String getLoginUser() { return IMStore.loginUser; }

    public int getLoginStatus() { return IMStore.loginUser != null ? V2TIM_STATUS_LOGINED : V2TIM_STATUS_LOGOUT; }

    public long getServerTime() { return IMStore.now(); }

    public void addIMSDKListener(V2TIMSDKListener listener) { if (listener != null) IMStore.sdkListeners.addIfAbsent(listener); }

    public void removeIMSDKListener(V2TIMSDKListener listener) { IMStore.sdkListeners.remove(listener); }

    public void addGroupListener(V2TIMGroupListener listener) { if (listener != null) IMStore.groupListeners.addIfAbsent(listener); }

    public void removeGroupListener(V2TIMGroupListener listener) { IMStore.groupListeners.remove(listener); }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        IMStore.run(callback, () -> {
            if (userIDList == null || userIDList.isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            List<V2TIMUserFullInfo> list = new ArrayList<>();
            for (String id : userIDList) if (!IMStore.empty(id)) list.add(IMStore.profile(id));
            IMStore.ok(callback, list);
        });
    }

    /** One session at a time here: the logged-in user is online, everybody else offline. */
    public void getUserStatus(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserStatus>> callback) {
        IMStore.run(callback, () -> {
            List<V2TIMUserStatus> list = new ArrayList<>();
            for (String id : userIDList == null ? new ArrayList<String>() : userIDList) {
                if (IMStore.empty(id)) continue;
                int type = IMStore.isMe(id) ? V2TIMUserStatus.V2TIM_USER_STATUS_ONLINE : V2TIMUserStatus.V2TIM_USER_STATUS_OFFLINE;
                list.add(new V2TIMUserStatus(id, type));
            }
            IMStore.ok(callback, list);
        });
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        IMStore.run(callback, () -> {
            if (info == null) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            V2TIMUserFullInfo p = IMStore.me().profile;
            if (info.nickName != null) p.nickName = info.nickName;
            if (info.faceUrl != null) p.faceUrl = info.faceUrl;
            IMStore.ok(callback);
            V2TIMUserFullInfo now = p.copy();
            List<V2TIMUserFullInfo> list = new ArrayList<>();
            list.add(now);
            for (V2TIMSDKListener l : IMStore.sdkListeners) {
                l.onSelfInfoUpdated(now);
                l.onUserInfoChanged(list);
            }
        });
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) { V2TIMGroupManager.INSTANCE.join(groupID, message, callback); }

    public void quitGroup(String groupID, V2TIMCallback callback) { V2TIMGroupManager.INSTANCE.quit(groupID, callback); }

    public void dismissGroup(String groupID, V2TIMCallback callback) { V2TIMGroupManager.INSTANCE.dismiss(groupID, callback); }

    /**
     * Telemetry calls succeed and are dropped (nothing leaves this machine). No speech recogniser exists here: a realtime
     * transcriber session opens and closes, but hears no words; while no IM session is up the service is unavailable (140008).
     */
    public void callExperimentalAPI(String api, Object param, V2TIMValueCallback<Object> callback) {
        IMStore.post(() -> {
            String name = api == null ? "" : api;
            switch (name) {
                case "setUIPlatform":
                case "reportTUIFeatureUsage":
                    IMStore.ok(callback, "");
                    return;
                case "startRealtimeTranscriber":
                case "feedRealtimeAudioData":
                case "stopRealtimeTranscriber":
                    transcriber(name, param instanceof Map ? (Map<?, ?>) param : null, callback);
                    return;
                default:
                    IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
            }
        });
    }

    private static void transcriber(String api, Map<?, ?> param, V2TIMValueCallback<Object> callback) {
        if (IMStore.readiness() != 0) {
            IMStore.fail(callback, IMStore.ERR_ASR_UNAVAILABLE);
            return;
        }
        if (param == null) {
            IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
            return;
        }
        if (api.equals("startRealtimeTranscriber")) {
            Object language = param.get("language");
            if (!(language instanceof String) || ((String) language).isEmpty()) {
                IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
                return;
            }
            String sessionID = "asr-" + IMStore.nextId();
            IMStore.asrSessions.put(sessionID, IMStore.loginUser);
            IMStore.ok(callback, sessionID);
            return;
        }
        Object sessionID = param.get("sessionID");
        if (!(sessionID instanceof String) || !IMStore.asrSessions.containsKey(sessionID)) {
            IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
            return;
        }
        if (api.equals("feedRealtimeAudioData")) {
            if (param.get("dataList") instanceof List) IMStore.ok(callback, "");
            else IMStore.fail(callback, IMStore.ERR_INVALID_PARAMETERS);
            return;
        }
        IMStore.asrSessions.remove(sessionID);
        IMStore.ok(callback, "");
        Map<String, Object> result = new HashMap<>();
        result.put("sessionID", sessionID);
        result.put("chunkIndex", 0);
        result.put("text", "");
        result.put("isFinished", true);
        for (V2TIMSDKListener l : IMStore.sdkListeners) l.onExperimentalNotify("onRecvRealtimeTranscriberResponse", result);
    }
}
