package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit;

import io.trtc.tuikit.atomicxcore.api.CompletionHandler;
import io.trtc.tuikit.atomicxcore.api.login.LoginStore;
import io.trtc.tuikit.atomicxcore.impl.push.PushManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The app's process: the signed-in session, the backend client, the worker thread for HTTP, and
 * the IM login and logout over LoginStore. Only one IM login or logout runs at a time.
 */
public final class ClientApplication extends Application {

    enum ImLoginStart { STARTED, BUSY, INIT_FAILED }

    private static final long IM_LOGIN_TIMEOUT_MS = 20_000;

    /** The signed-in member, set once the IM login succeeded; null while signed out. */
    volatile BusinessApi.Session session;
    BusinessApi api;
    /** A single worker thread runs backend calls one at a time, in submission order. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Handler main = new Handler(Looper.getMainLooper());
    private AppUpdateController updates;
    /** True while an IM login or logout has not called back. Main thread only. */
    private boolean imBusy;
    private long imUnread;

    @Override
    public void onCreate() {
        super.onCreate();
        api = new BusinessApi(this);
        updates = new AppUpdateController(this, api);
        registerActivityLifecycleCallbacks(updates);
        TUICallKit.createInstance(this);
        // The unread total goes with the app into the background, for the push badge.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                if (session != null) PushManager.shared.doForeground();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                if (session != null) PushManager.shared.doBackground((int) Math.min(imUnread, Integer.MAX_VALUE));
            }
        });
    }

    /**
     * Logs the session's user into the IM service. done hears the result on the main thread while
     * stillCurrent holds; onTimeout runs if no result came in time.
     */
    ImLoginStart loginIm(BusinessApi.Session s, BooleanSupplier stillCurrent, CompletionHandler done,
            Runnable onTimeout) {
        if (imBusy) return ImLoginStart.BUSY;
        imBusy = true;
        Runnable timeout = onTimeout::run;
        try {
            LoginStore.shared.login(this, s.sdkAppId, s.userId, s.userSig, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    main.removeCallbacks(timeout);
                    imBusy = false;
                    if (stillCurrent.getAsBoolean()) done.onSuccess();
                }

                @Override
                public void onFailure(int code, String desc) {
                    main.removeCallbacks(timeout);
                    imBusy = false;
                    if (stillCurrent.getAsBoolean()) done.onFailure(code, desc);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            imBusy = false;
            return ImLoginStart.INIT_FAILED;
        }
        main.postDelayed(timeout, IM_LOGIN_TIMEOUT_MS);
        return ImLoginStart.STARTED;
    }

    void setImSession(BusinessApi.Session s) {
        session = s;
    }

    /**
     * False when an IM login or logout is still running, so nothing was started. On success the
     * session and its stored copy are gone and the sign-in form comes back.
     */
    boolean logoutIm(CompletionHandler done) {
        if (imBusy) return false;
        imBusy = true;
        LoginStore.shared.logout(new CompletionHandler() {
            @Override
            public void onSuccess() {
                imBusy = false;
                session = null;
                imUnread = 0;
                worker.execute(() -> {
                    try {
                        api.clearSession();
                    } catch (IOException ignored) {
                        // Left in storage, it is restored at the next start.
                    }
                });
                startActivity(new Intent(ClientApplication.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                done.onSuccess();
            }

            @Override
            public void onFailure(int code, String desc) {
                imBusy = false;
                done.onFailure(code, desc);
            }
        });
        return true;
    }

    void rememberImUnread(long count) {
        imUnread = count;
    }

    /** True while signed in; otherwise sends the user to the sign-in form and finishes a. */
    boolean requireSession(Activity a) {
        if (session != null) return true;
        a.startActivity(new Intent(a, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        a.finish();
        return false;
    }

    void onUpdateInstallResult(Intent intent) {
        updates.onInstallResult(intent);
    }

    void checkForSoftwareUpdate() {
        updates.checkNow();
    }
}
