// Stand-in for the native atomic engine (libatomicengine): login, call, device and transcriber state kept in memory; no audio, video or network.
package standin.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.cloud.tuikit.engine.basic.MobileDeviceBridge;
import com.tencent.imsdk.v2.V2TIMManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Numeric codes it sends: participant status 0 none, 1 waiting, 2 accepted; call end reason 0 unknown, 1 hang-up,
 * 2 rejected, 3 no response, 4 cancelled, 5 line busy; media type 1 audio, 2 video; login status 0 logged out,
 * 1 logged in; device status 0 off, 1 on.
 */
public final class EngineStandIn {
    private static final String TAG = "EngineStandIn";
    private static final int STATUS_NONE = 0, STATUS_WAITING = 1, STATUS_ACCEPT = 2;
    private static final int END_HANGUP = 1, END_REJECT = 2, END_NO_RESPONSE = 3, END_CANCELED = 4;
    private static final int ERR_INVALID_PARAM = 6017, ERR_NOT_LOGGED_IN = 6014, ERR_STATE = -1;

    private static final Gson gson = new Gson();
    private static final AtomicLong nextPointer = new AtomicLong(1);
    private static final Map<Long, Object> views = new ConcurrentHashMap<>();
    private static Handler handler;

    // LoginModule
    private static String loginUser = "";
    private static final Map<String, Object> profile = new LinkedHashMap<>();

    // CallModule: one active call
    private static String callId = "";
    private static String roomId = "";
    private static String inviter = "";
    private static String groupId = "";
    private static String userData = "";
    private static int mediaType = 1;
    private static long startTime, connectedAt;
    private static final Map<String, Integer> participants = new LinkedHashMap<>();
    private static Runnable ticker;

    // DeviceModule
    private static boolean cameraOpen, microphoneOpen;
    private static MobileDeviceBridge deviceBridge;
    private static Object localView;

    // AITranscriberModule, per room id
    private static final Map<String, Map<String, Object>> transcribers = new HashMap<>();

    private EngineStandIn() {
    }

    // Calls back into the app the way the engine does, through JNI: EngineBridge.nativeCallback, onEvent and onQuery.
    private static native void postResult(long callbackId, int code, String message, String data);

    private static native void sendEvent(String event, String id, String json);

    private static native String askApp(String event, String id, String json);

    public static void initEngine() {
        Log.i(TAG, "engine stand-in initialised");
    }

    public static void uninitEngine() {
        synchronized (EngineStandIn.class) {
            if (deviceBridge != null) deviceBridge.stop();
            deviceBridge = null;
        }
    }

    public static long viewToPointer(Object view) {
        long pointer = nextPointer.getAndIncrement();
        views.put(pointer, view);
        return pointer;
    }

    public static void releaseViewPointer(long pointer) {
        views.remove(pointer);
    }

    public static String queryAPI(String api, String id, String param) {
        if (api.equals("AITranscriberModule.queryState")) {
            synchronized (EngineStandIn.class) {
                JsonArray list = new JsonArray();
                Map<String, Object> state = transcribers.get(id);
                if (state != null) {
                    for (Map.Entry<String, Object> e : state.entrySet()) list.add(gson.toJsonTree(property(e.getKey(), e.getValue())));
                }
                return list.toString();
            }
        }
        // Every other module keeps no state here, so its snapshot is empty and other queries have no answer.
        return api.endsWith(".queryState") ? "[]" : "";
    }

    public static synchronized void callAPI(String api, String id, String param, long callbackId) {
        JsonObject p = parse(param);
        Object[] result;
        try {
            String module = api.substring(0, Math.max(0, api.indexOf('.')));
            String name = api.substring(api.indexOf('.') + 1);
            switch (module) {
                case "LoginModule": result = login(name, p); break;
                case "CallModule": result = call(name, p); break;
                case "DeviceModule": result = device(name, p); break;
                case "AITranscriberModule": result = transcriber(name, id, p); break;
                default: result = ok();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, api + " failed", e);
            result = fail(ERR_INVALID_PARAM, String.valueOf(e.getMessage()));
        }
        if (callbackId >= 0) {
            postResult(callbackId, (Integer) result[0], (String) result[1], (String) result[2]);
        }
    }

    // ---- LoginModule ----

    private static Object[] login(String name, JsonObject p) {
        switch (name) {
            case "login": {
                String userID = str(p, "userID");
                // Any non-empty userSig is accepted here, whereas the real engine has the
                // signature checked by the server and fails the login when it is invalid or
                // expired.
                if (userID.isEmpty() || str(p, "userSig").isEmpty() || num(p, "sdkAppID") <= 0) {
                    return fail(ERR_INVALID_PARAM, "sdkAppID, userID and userSig are required");
                }
                if (!loginUser.isEmpty() && !loginUser.equals(userID)) logoutNow();
                loginUser = userID;
                profile.clear();
                profile.put("userID", userID);
                // Engine login logs the same user in to the IM SDK stand-in.
                V2TIMManager.loginForEngine(userID);
                emitLoginState(1);
                return ok();
            }
            case "logout":
                if (loginUser.isEmpty()) return ok();
                logoutNow();
                return ok();
            case "setSelfInfo":
                if (loginUser.isEmpty()) return fail(ERR_NOT_LOGGED_IN, "not logged in");
                for (Map.Entry<String, JsonElement> e : p.entrySet()) profile.put(e.getKey(), e.getValue());
                emitLoginState(1);
                return ok();
            case "log":
                int level = (int) num(p, "level");
                Log.println(level >= 2 ? Log.ERROR : level == 1 ? Log.WARN : Log.INFO, str(p, "tag"), str(p, "message"));
                return ok();
            default:
                return ok();
        }
    }

    private static void logoutNow() {
        if (!callId.isEmpty()) endCall(END_HANGUP, loginUser);
        V2TIMManager.logoutForEngine();
        loginUser = "";
        profile.clear();
        emitLoginState(0);
    }

    private static void emitLoginState(int status) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("loginStatus", status);
        if (status == 1) data.put("loginUserInfo", profile);
        emit("LoginModule.onLoginStateChanged", "", data);
    }

    // ---- CallModule ----

    private static Object[] call(String name, JsonObject p) {
        switch (name) {
            case "calls": {
                if (loginUser.isEmpty()) return fail(ERR_NOT_LOGGED_IN, "not logged in");
                if (!callId.isEmpty()) return fail(ERR_STATE, "a call is already active");
                List<String> ids = strings(p.get("participantIds"));
                if (ids.isEmpty() || ids.contains(loginUser)) return fail(ERR_INVALID_PARAM, "invalid participantIds");
                JsonObject params = p.has("params") ? p.getAsJsonObject("params") : new JsonObject();
                startCall(loginUser, (int) num(p, "mediaType"), str(params, "roomId"), str(params, "chatGroupId"),
                        str(params, "userData"));
                participants.put(loginUser, STATUS_WAITING);
                // No invitation leaves the device: invitees stay waiting until remoteAction
                // answers for them or scheduleTimeout drops them with "no response".
                for (String user : ids) participants.put(user, STATUS_WAITING);
                publishCall();
                scheduleTimeout(callId, ids, params.has("timeout") ? (int) num(params, "timeout") : 30);
                return ok();
            }
            case "invite": {
                if (callId.isEmpty() || !isStatus(loginUser, STATUS_ACCEPT)) return fail(ERR_STATE, "not in a connected call");
                List<String> ids = strings(p.get("participantIds"));
                if (ids.isEmpty()) return fail(ERR_INVALID_PARAM, "invalid participantIds");
                ids.removeAll(participants.keySet());
                for (String user : ids) participants.put(user, STATUS_WAITING);
                publishCall();
                JsonObject params = p.has("params") ? p.getAsJsonObject("params") : new JsonObject();
                scheduleTimeout(callId, ids, params.has("timeout") ? (int) num(params, "timeout") : 30);
                return ok();
            }
            case "join":
                if (callId.isEmpty() || !callId.equals(str(p, "callId"))) return fail(ERR_STATE, "no such call");
                return accept();
            case "accept":
                return accept();
            case "reject":
                if (callId.isEmpty() || loginUser.equals(inviter) || !isStatus(loginUser, STATUS_WAITING)) {
                    return fail(ERR_STATE, "no call to reject");
                }
                endCall(END_REJECT, loginUser);
                return ok();
            case "hangup":
                if (callId.isEmpty()) return fail(ERR_STATE, "no active call");
                boolean connected = isStatus(loginUser, STATUS_ACCEPT) && others(STATUS_ACCEPT) > 0;
                endCall(connected || !loginUser.equals(inviter) ? END_HANGUP : END_CANCELED, loginUser);
                return ok();
            default:
                return ok();
        }
    }

    private static Object[] accept() {
        if (callId.isEmpty() || loginUser.equals(inviter) || !isStatus(loginUser, STATUS_WAITING)) {
            return fail(ERR_STATE, "no call to accept");
        }
        participants.put(loginUser, STATUS_ACCEPT);
        connectIfReady();
        publishCall();
        return ok();
    }

    private static void startCall(String caller, int media, String room, String group, String data) {
        callId = UUID.randomUUID().toString();
        roomId = room.isEmpty() ? callId : room;
        inviter = caller;
        groupId = group;
        userData = data;
        mediaType = media == 2 ? 2 : 1;
        startTime = 0;
        participants.clear();
    }

    /** A call is connected once the local user and one other participant have both accepted. */
    private static void connectIfReady() {
        if (startTime != 0 || !isStatus(loginUser, STATUS_ACCEPT) || others(STATUS_ACCEPT) == 0) return;
        startTime = System.currentTimeMillis();
        connectedAt = SystemClock.elapsedRealtime();
        callEvent("onCallStarted", 0, "");
        final String current = callId;
        ticker = new Runnable() {
            @Override public void run() {
                synchronized (EngineStandIn.class) {
                    if (!current.equals(callId)) return;
                    publishCall();
                    handler().postDelayed(this, 1000);
                }
            }
        };
        handler().postDelayed(ticker, 1000);
    }

    /** Users of the call who are still waiting when their timeout passes drop out with "no response". */
    private static void scheduleTimeout(final String call, final List<String> users, int seconds) {
        handler().postDelayed(() -> {
            synchronized (EngineStandIn.class) {
                for (String user : users) {
                    if (!call.equals(callId) || !isStatus(user, STATUS_WAITING)) continue;
                    if (user.equals(loginUser)) {
                        endCall(END_NO_RESPONSE, loginUser);
                    } else {
                        leave(user, END_NO_RESPONSE);
                    }
                }
            }
        }, Math.max(1, seconds) * 1000L);
    }

    /** A remote participant leaves; the call ends for the local user when nobody else is left in it. */
    private static void leave(String user, int reason) {
        if (callId.isEmpty() || participants.remove(user) == null) return;
        if (participants.size() <= 1) {
            endCall(reason, user);
        } else {
            publishCall();
        }
    }

    private static void endCall(int reason, String byUser) {
        if (ticker != null) handler().removeCallbacks(ticker);
        ticker = null;
        String endedId = callId;
        int endedMedia = mediaType;
        callId = roomId = inviter = groupId = userData = "";
        startTime = 0;
        participants.clear();
        publishCall();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", "onCallEnded");
        data.put("callId", endedId);
        data.put("mediaType", endedMedia);
        data.put("userId", byUser);
        data.put("reason", reason);
        data.put("userData", "");
        emit("CallModule.event", "", data);
    }

    private static void callEvent(String type, int reason, String user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("callId", callId);
        data.put("mediaType", mediaType);
        data.put("userId", user);
        data.put("reason", reason);
        data.put("userData", userData);
        emit("CallModule.event", "", data);
    }

    private static void publishCall() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("callId", callId);
        info.put("roomId", mapOf("strRoomId", roomId));
        info.put("inviter", inviter);
        List<String> invitees = new ArrayList<>(participants.keySet());
        invitees.remove(inviter);
        info.put("inviteeList", invitees);
        info.put("groupId", groupId);
        info.put("mediaType", mediaType);
        info.put("startTime", startTime);
        info.put("duration", startTime == 0 ? 0 : (SystemClock.elapsedRealtime() - connectedAt) / 1000);
        List<Object> all = new ArrayList<>();
        for (String user : participants.keySet()) all.add(participant(user));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("callInfo", info);
        data.put("selfInfo", participants.containsKey(loginUser) ? participant(loginUser) : participantNone());
        data.put("allParticipants", all);
        emit("CallModule.stateChanged", "", data);
    }

    private static Map<String, Object> participant(String user) {
        boolean self = user.equals(loginUser);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", user);
        info.put("name", self && profile.get("nickname") instanceof JsonElement ? ((JsonElement) profile.get("nickname")).getAsString() : user);
        info.put("avatarUrl", self && profile.get("avatarURL") instanceof JsonElement ? ((JsonElement) profile.get("avatarURL")).getAsString() : "");
        info.put("status", participants.get(user));
        info.put("isCameraOpened", self && cameraOpen);
        info.put("isMicrophoneOpened", self && microphoneOpen);
        return info;
    }

    private static Map<String, Object> participantNone() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", loginUser);
        info.put("status", STATUS_NONE);
        return info;
    }

    private static boolean isStatus(String user, int status) {
        Integer s = participants.get(user);
        return s != null && s == status;
    }

    private static int others(int status) {
        int n = 0;
        for (Map.Entry<String, Integer> e : participants.entrySet()) {
            if (!e.getKey().equals(loginUser) && e.getValue() == status) n++;
        }
        return n;
    }

    /**
     * The remote side: another user calls the logged-in user. Returns the new call id, or "" when nobody is logged
     * in or a call is already active (the caller then meets a busy line).
     */
    public static synchronized String ringFrom(String callerId, int callMediaType, int timeoutSeconds) {
        // A remote caller exists only through this method; the real engine learns of incoming
        // calls from the network instead.
        if (loginUser.isEmpty() || !callId.isEmpty() || callerId.equals(loginUser)) return "";
        startCall(callerId, callMediaType, "", "", "");
        participants.put(callerId, STATUS_ACCEPT);
        participants.put(loginUser, STATUS_WAITING);
        publishCall();
        callEvent("onCallReceived", 0, callerId);
        List<String> self = new ArrayList<>();
        self.add(loginUser);
        scheduleTimeout(callId, self, timeoutSeconds);
        return callId;
    }

    /** The remote side: a participant of the active call accepts, rejects or hangs up ("accept", "reject", "hangup"). */
    public static synchronized void remoteAction(String userId, String action) {
        if (callId.isEmpty() || !participants.containsKey(userId) || userId.equals(loginUser)) return;
        switch (action) {
            case "accept":
                if (!isStatus(userId, STATUS_WAITING)) return;
                participants.put(userId, STATUS_ACCEPT);
                if (loginUser.equals(inviter)) participants.put(loginUser, STATUS_ACCEPT);
                connectIfReady();
                publishCall();
                break;
            case "reject":
                if (isStatus(userId, STATUS_WAITING)) leave(userId, END_REJECT);
                break;
            case "hangup":
                boolean cancelled = userId.equals(inviter) && startTime == 0;
                leave(userId, cancelled ? END_CANCELED : END_HANGUP);
                break;
            default:
                break;
        }
    }

    // ---- DeviceModule ----

    private static Object[] device(String name, JsonObject p) {
        switch (name) {
            case "initialize":
                if (deviceBridge == null) deviceBridge = new MobileDeviceBridge(1L);
                return ok();
            case "openLocalCamera":
                if (p.has("isFront")) setFront(p.get("isFront").getAsBoolean());
                localView = p.has("view") ? views.get(Long.parseLong(str(p, "view"))) : queryLocalView();
                setCamera(true);
                return ok();
            case "closeLocalCamera":
                setCamera(false);
                return ok();
            case "openLocalMicrophone":
                setMicrophone(true);
                return ok();
            case "closeLocalMicrophone":
                setMicrophone(false);
                return ok();
            case "switchCamera":
                setFront(p.get("isFront").getAsBoolean());
                return ok();
            case "switchMirror": return echo("localMirrorType", p.get("mirrorType"));
            case "updateVideoQuality": return echo("localVideoQuality", p.get("quality"));
            case "setCurrentCamera": return echo("currentCamera", p.get("camera"));
            case "setCurrentMicrophone": return echo("currentMicrophone", p.get("microphone"));
            case "setCurrentSpeaker": return echo("currentSpeaker", p.get("speaker"));
            case "setCaptureVolume":
            case "setMicrophoneVolume": return echo("captureVolume", p.get("volume"));
            case "setOutputVolume":
            case "setSpeakerVolume": return echo("outputVolume", p.get("volume"));
            case "setAudioRoute":
                echo("currentAudioRoute", p.get("route"));
                emit("DeviceModule.onCurrentAudioRouteChanged", "", mapOf("route", p.get("route")));
                return ok();
            case "startScreenShare": return echo("screenStatus", 1);
            case "stopScreenShare": return echo("screenStatus", 0);
            case "reset":
                setCamera(false);
                setMicrophone(false);
                return ok();
            default:
                return ok();
        }
    }

    /** With no view in the call, the engine asks the app for the local preview view. */
    private static Object queryLocalView() {
        String answer = askApp(callId.isEmpty() ? "CoreViewModule.getLocalView" : "CallModule.getLocalView", "", "{}");
        String pointer = str(parse(answer), "view");
        return pointer.isEmpty() ? null : views.get(Long.parseLong(pointer));
    }

    private static void setCamera(boolean open) {
        cameraOpen = open;
        emit("DeviceModule.onCameraStateChanged", "", mapOf("isOpen", open));
        echo("cameraStatus", open ? 1 : 0);
        if (!callId.isEmpty()) publishCall();
    }

    private static void setMicrophone(boolean open) {
        microphoneOpen = open;
        emit("DeviceModule.onMicrophoneStateChanged", "", mapOf("isOpen", open));
        echo("microphoneStatus", open ? 1 : 0);
        if (!callId.isEmpty()) publishCall();
    }

    private static void setFront(boolean front) {
        emit("DeviceModule.onIsFrontCameraChanged", "", mapOf("isFront", front));
        echo("isFrontCamera", front);
    }

    private static Object[] echo(String property, Object value) {
        emit("DeviceModule.stateChanged", "", property(property, value));
        return ok();
    }

    /** System audio devices as MobileDeviceBridge reports them become the microphone and speaker lists. */
    public static synchronized void onDeviceSnapshot(long token, String snapshot) {
        JsonObject s = parse(snapshot);
        for (String[] key : new String[][] {{"microphones", "microphoneList"}, {"speakers", "speakerList"}}) {
            if (!s.has(key[0])) continue;
            List<Object> list = new ArrayList<>();
            for (JsonElement d : s.getAsJsonArray(key[0])) list.add(deviceInfo(d.getAsJsonObject()));
            emit("DeviceModule.stateChanged", "", property(key[1], list));
        }
        if (s.has("currentMicrophone")) echo("currentMicrophone", deviceInfo(s.getAsJsonObject("currentMicrophone")));
        if (s.has("currentSpeaker")) echo("currentSpeaker", deviceInfo(s.getAsJsonObject("currentSpeaker")));
    }

    public static void onDeviceResult(long token, long requestId, String error) {
        if (error != null && !error.isEmpty()) Log.w(TAG, "device request " + requestId + ": " + error);
    }

    private static Map<String, Object> deviceInfo(JsonObject d) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("deviceId", str(d, "id"));
        info.put("deviceName", str(d, "name"));
        return info;
    }

    // ---- AITranscriberModule ----

    private static Object[] transcriber(String name, String id, JsonObject p) {
        Map<String, Object> state = transcribers.get(id);
        if (state == null) {
            state = new LinkedHashMap<>();
            transcribers.put(id, state);
        }
        Map<String, Object> changed = new LinkedHashMap<>();
        // Only state flags and configs change here: no transcription or interpretation text is
        // ever emitted, unlike a real transcriber, which delivers recognised speech while running.
        switch (name) {
            case "startTranscription":
            case "updateTranscription":
                if (name.startsWith("update") && !Boolean.TRUE.equals(state.get("isTranscriptionRunning"))) {
                    return fail(ERR_STATE, "transcription is not running");
                }
                changed.put("selfLanguage", p.get("myLanguage"));
                changed.put("transcriptionConfig", p.get("config"));
                changed.put("isTranscriptionRunning", true);
                break;
            case "stopTranscription":
                changed.put("isTranscriptionRunning", false);
                break;
            case "startInterpretation":
            case "updateInterpretation":
                if (name.startsWith("update") && !Boolean.TRUE.equals(state.get("isInterpretationRunning"))) {
                    return fail(ERR_STATE, "interpretation is not running");
                }
                changed.put("selfLanguage", p.get("myLanguage"));
                changed.put("interpretationConfig", p.get("config"));
                changed.put("isInterpretationRunning", true);
                break;
            case "stopInterpretation":
                changed.put("isInterpretationRunning", false);
                break;
            case "setInterpretationVolume":
                changed.put("interpretationVolume", p.get("volume"));
                break;
            case "startRealtimeTranscriber":
            case "stopRealtimeTranscriber":
                boolean start = name.startsWith("start");
                changed.put("isTranscriptionRunning", start);
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", start ? "onRealtimeTranscriberStarted" : "onRealtimeTranscriberStopped");
                // The robot id is built from the room id here rather than handed out by a service.
                event.put("transcriberRobotID", "transcriber_" + id);
                if (!start) event.put("reason", 0);
                emit("AITranscriberModule.event", id, event);
                break;
            default:
                return ok();
        }
        for (Map.Entry<String, Object> e : changed.entrySet()) {
            state.put(e.getKey(), e.getValue());
            emit("AITranscriberModule.stateChanged", id, property(e.getKey(), e.getValue()));
        }
        return ok();
    }

    // ---- helpers ----

    private static Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    private static void emit(String event, String id, Object data) {
        sendEvent(event, id, gson.toJson(data));
    }

    private static Map<String, Object> property(String name, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("property", name);
        data.put(name, value);
        return data;
    }

    private static Map<String, Object> mapOf(String key, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(key, value);
        return data;
    }

    private static JsonObject parse(String json) {
        try {
            JsonElement e = JsonParser.parseString(json == null || json.isEmpty() ? "{}" : json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber() ? 0 : e.getAsDouble();
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonPrimitive() && !item.getAsString().isEmpty() && !list.contains(item.getAsString())) list.add(item.getAsString());
            }
        }
        return list;
    }

    private static Object[] ok() {
        return new Object[] {0, "", null};
    }

    private static Object[] fail(int code, String message) {
        return new Object[] {code, message, null};
    }
}
