/*
 * Mirrors Android audio-device state into native code as JSON snapshots tagged with a native
 * token. The constructor registers device, recording, mode, communication-route and
 * activity-lifecycle observers on the main looper. Each observer event, activity resume, refresh
 * call or selection ends in publish, which builds a snapshot and passes it to nativeOnSnapshot.
 * All AudioManager calls and field writes run on the main-thread handler, so registration,
 * publishing and teardown happen in posting order. stop zeroes the token first, so queued work
 * sends nothing, and then unregisters on the handler.
 */
package com.tencent.cloud.tuikit.engine.basic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.liteav.base.ContextUtils;
import com.tencent.liteav.base.annotations.JNINamespace;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JNINamespace("atomic::basic")
public final class MobileDeviceBridge implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AtomicMobileDevice";

    /**
     * Receives the whole device state as one JSON string for the given token; every publish sends
     * a complete snapshot, never a delta.
     */
    private static native void nativeOnSnapshot(long token, String snapshot);
    /**
     * Completes a select request; the error string is empty when the route was confirmed.
     */
    private static native void nativeOnResult(long token, long requestId, String error);

    /**
     * Serialises all work on the main thread; it is also passed as the callback handler and,
     * through handler::post, as the listener executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context = ContextUtils.getApplicationContext();
    /**
     * Zero means stopped; volatile because stop may write it off the main thread while posted
     * tasks read it.
     */
    private volatile long token;
    /**
     * This and the observer holders below are touched only on the handler thread and stay null
     * when their registration was skipped or failed.
     */
    private AudioManager manager;
    private Application application;
    private Api23 api23;
    private Api24 api24;
    private Api31 api31;

    public MobileDeviceBridge(long token) {
        this.token = token;
        // Registration is deferred to the handler; if stop runs first, the token is already zero
        // and nothing is registered, so stop has nothing to undo.
        handler.post(() -> {
            if (this.token == 0) {
                publish();
                return;
            }
            // publish then fails on the null context inside its own try, so native still receives
            // an empty "{}" snapshot.
            if (context == null) {
                Log.e(TAG, "Application context is not attached; device observation stays empty");
                publish();
                return;
            }
            manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A RuntimeException part way through leaves the earlier observers registered and the
            // later holders null; stop checks each holder separately.
            try {
                if (manager != null) {
                    api23 = new Api23();
                    manager.registerAudioDeviceCallback(api23.callback, handler);
                }
                if (manager != null && Build.VERSION.SDK_INT >= 24) {
                    api24 = new Api24();
                    manager.registerAudioRecordingCallback(api24.callback, handler);
                }
                if (manager != null && Build.VERSION.SDK_INT >= 31) {
                    api31 = new Api31();
                    // handler::post acts as the Executor, so mode and route listeners also fire on
                    // the main thread.
                    manager.addOnModeChangedListener(handler::post, api31.modeListener);
                    manager.addOnCommunicationDeviceChangedListener(handler::post, api31.routeListener);
                }
                Context applicationContext = context.getApplicationContext();
                // Lifecycle callbacks are only registered when the application context really is
                // an Application.
                if (applicationContext instanceof Application) {
                    application = (Application) applicationContext;
                    application.registerActivityLifecycleCallbacks(this);
                }
            } catch (RuntimeException error) {
                Log.w(TAG, "Cannot register device observation", error);
            }
            publish();
        });
    }

    /**
     * Resuming re-reads the whole snapshot, which is the only way a change to the RECORD_AUDIO
     * permission reaches native, since no listener covers it.
     */
    @Override public void onActivityResumed(Activity activity) { refresh(); }
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * Callable from any thread; it only queues a publish.
     */
    public void refresh() { handler.post(this::publish); }

    /**
     * kind 1 routes a speaker through selectSpeaker, kind 0 (microphone) and every other kind are
     * answered with an Unsupported message; the token is read once, so the result goes to the same
     * observer as the snapshot.
     */
    public void select(long request, int kind, String id) {
        handler.post(() -> {
            long observer = token;
            if (observer == 0) return;
            String error;
            try {
                error = kind == 1 ? selectSpeaker(id)
                    : kind == 0 ? "Unsupported: independent microphone selection is not exposed by AudioManager"
                    : "Unsupported mobile device type";
            } catch (RuntimeException selectError) {
                // A message-less exception yields "Native route selection failed: null".
                error = "Native route selection failed: " + selectError.getMessage();
            }
            // The fresh snapshot is sent before the result, so native already sees the new route
            // when the request completes.
            publish();
            nativeOnResult(observer, request, error);
        });
    }

    public void stop() {
        // Cleared before posting, so already queued publish or select tasks return without calling
        // native.
        token = 0;
        handler.post(() -> {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(this);
                application = null;
            }
            // Each removal goes through removeObserver, so one failure does not stop the rest, and
            // the SDK checks repeat the guards used at registration.
            if (manager != null && api23 != null) {
                removeObserver(() -> manager.unregisterAudioDeviceCallback(api23.callback));
                api23 = null;
            }
            if (manager != null && api24 != null && Build.VERSION.SDK_INT >= 24) {
                removeObserver(() -> manager.unregisterAudioRecordingCallback(api24.callback));
                api24 = null;
            }
            if (manager != null && api31 != null && Build.VERSION.SDK_INT >= 31) {
                removeObserver(() -> manager.removeOnModeChangedListener(api31.modeListener));
                removeObserver(() -> manager.removeOnCommunicationDeviceChangedListener(api31.routeListener));
                api31 = null;
            }
        });
    }

    /**
     * Holds the callback instance so the same object can be unregistered; every event, whatever
     * its payload, just republishes the full snapshot.
     */
    public final class Api23 {
        final AudioDeviceCallback callback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { publish(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { publish(); }
        };

        private Api23() {}
    }

    public final class Api24 {
        final AudioManager.AudioRecordingCallback callback = new AudioManager.AudioRecordingCallback() {
            @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configurations) { publish(); }
        };

        private Api24() {}
    }

    public final class Api31 {
        final AudioManager.OnModeChangedListener modeListener = mode -> publish();
        final AudioManager.OnCommunicationDeviceChangedListener routeListener = device -> publish();

        private Api31() {}
    }

    /**
     * Logs and swallows runtime failures, letting stop continue with the remaining removals.
     */
    private static void removeObserver(Runnable remove) {
        try {
            remove.run();
        } catch (RuntimeException error) {
            Log.w(TAG, "Cannot unregister device observation", error);
        }
    }

    /**
     * Built-in devices get fixed ids; any other device of type 7 and id 42 becomes "android_7_42".
     */
    private static String id(AudioDeviceInfo device) {
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "microphone_0";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "speaker_0";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker_1";
            default: return "android_" + device.getType() + "_" + device.getId();
        }
    }

    /**
     * kind: 1 built-in mic, 2 earpiece, 3 speakerphone, 4 wired or USB, 5 Bluetooth or BLE, 0
     * otherwise; only built-ins get fixed names, and String.valueOf turns a null product name into
     * "null".
     */
    private static JSONObject info(AudioDeviceInfo device) throws JSONException {
        String name = String.valueOf(device.getProductName());
        int kind = 0;
        switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                name = "built_in_mic";
                kind = 1;
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                name = "earpiece";
                kind = 2;
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                name = "speakerphone";
                kind = 3;
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                kind = 4;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                kind = 5;
                break;
            default: break;
        }
        return new JSONObject().put("id", id(device)).put("name", name).put("kind", kind);
    }

    /**
     * Any exception stops filling the snapshot, but the keys already put are still sent.
     */
    private void publish() {
        long observer = token;
        if (observer == 0) return;
        JSONObject snapshot = new JSONObject();
        try {
            int result = context.getPackageManager().checkPermission(android.Manifest.permission.RECORD_AUDIO, context.getPackageName());
            snapshot.put("authorized", result == PackageManager.PERMISSION_GRANTED);
            AudioManager current = manager;
            if (current != null) {
                int mode = current.getMode();
                // Any mode other than normal, communication or call, such as ringtone, gives
                // modeKnown false and media false.
                snapshot.put("modeKnown", mode == AudioManager.MODE_NORMAL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL);
                snapshot.put("media", mode == AudioManager.MODE_NORMAL);
                int api = Build.VERSION.SDK_INT;
                readDevices(snapshot);
                // The communication device is only queried on API 31+ while in communication or
                // call mode.
                if (api >= 31 && (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL)) {
                    AudioDeviceInfo device = current.getCommunicationDevice();
                    if (device != null) snapshot.put("currentSpeaker", info(device));
                }
                if (api >= 24) readCapture(snapshot);
            }
        } catch (RuntimeException | JSONException error) {
            Log.w(TAG, "Cannot read complete system device snapshot", error);
        }
        nativeOnSnapshot(observer, snapshot.toString());
    }

    /**
     * A device that is both source and sink lands in both lists; ids deduplicate, so two built-in
     * speakers appear once as speaker_1, keeping whichever the system lists first.
     */
    private void readDevices(JSONObject snapshot) throws JSONException {
        JSONArray microphones = new JSONArray();
        JSONArray speakers = new JSONArray();
        HashSet<String> microphoneIds = new HashSet<>();
        HashSet<String> speakerIds = new HashSet<>();
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.isSource() && microphoneIds.add(id(device))) microphones.put(info(device));
            if (device.isSink() && speakerIds.add(id(device))) speakers.put(info(device));
        }
        snapshot.put("microphones", microphones);
        snapshot.put("speakers", speakers);
    }

    // The current microphone is reported only when all active recordings share one device.
    private void readCapture(JSONObject snapshot) throws JSONException {
        AudioDeviceInfo routedSource = null;
        boolean conflicting = false;
        for (AudioRecordingConfiguration recording : manager.getActiveRecordingConfigurations()) {
            // Recordings with session id 0 are ignored entirely.
            if (recording.getClientAudioSessionId() == 0) continue;
            // capture becomes true as soon as one counted recording exists, even if its device is
            // unknown.
            snapshot.put("capture", true);
            AudioDeviceInfo source = recording.getAudioDevice();
            if (source == null) continue;
            // Recordings routed to ids 5 and 9 set conflicting, which stays true for the rest of
            // the loop and suppresses currentMicrophone.
            if (routedSource != null && routedSource.getId() != source.getId()) conflicting = true;
            routedSource = source;
        }
        if (routedSource != null && !conflicting) snapshot.put("currentMicrophone", info(routedSource));
    }

    /**
     * Returns "" on success, otherwise a message for nativeOnResult; call mode is rejected, only
     * communication mode is accepted.
     */
    private String selectSpeaker(String id) {
        AudioManager current = manager;
        if (current == null || Build.VERSION.SDK_INT < 31) {
            return "Unsupported: communication device selection requires Android 12";
        }
        if (current.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            return "Unsupported: communication routing requires the active communication mode";
        }
        for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
            if (id(device).equals(id)) {
                if (!manager.setCommunicationDevice(device)) return "System rejected communication device selection";
                AudioDeviceInfo active = manager.getCommunicationDevice();
                // The system may accept the request yet route elsewhere, so the active device is
                // read back and compared by id.
                if (active == null || active.getId() != device.getId()) {
                    return "System has not confirmed the requested communication route";
                }
                return "";
            }
        }
        // Reached when no available communication device produces the requested id.
        return "Requested device is no longer available for communication";
    }
}
