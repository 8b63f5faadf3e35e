/*
 * An in-app updater driven by activity callbacks: while one of four host activities is resumed, it
 * polls a business API at most once a minute for a release of the formal package. It offers the
 * release in a dialog, downloads the archive through AppUpdateInstaller on a single worker thread
 * and commits it to a PackageInstaller session. All fields are read and written on the main
 * thread, and worker results come back through main.post. Download and check results are dropped
 * when the release reference has changed. The open session is persisted in SharedPreferences so a
 * restarted process can keep waiting for it or re-commit it, and onInstallResult expects the
 * session status intent.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/**
 * Only the resume and pause callbacks do work; the other lifecycle callbacks are empty.
 */
final class AppUpdateController implements Application.ActivityLifecycleCallbacks {

    /**
     * Checks always ask for this package whatever package is running; another build only gets a
     * toast naming the new version.
     */
    private static final String FORMAL_PACKAGE = "com.xinliantianxia.app";
    /**
     * Minimum gap between automatic checks; manual checks ignore it.
     */
    private static final long CHECK_INTERVAL_MS = 60_000;
    /**
     * If no result arrives this long after a session starts and no user confirmation is pending,
     * the session is abandoned as failed.
     */
    private static final long INSTALL_TIMEOUT_MS = 120_000;

    private final BusinessApi api;
    private final String packageName;
    private final AppUpdateInstaller installer;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the queued poll.
     */
    private final Runnable foregroundCheck = this::pollForUpdates;
    /**
     * A single thread runs network, file and session work in submission order, so for example a
     * commit is never run before its prepare.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences installState;
    /**
     * Starting at minus the interval lets the first automatic check run at once: elapsedRealtime()
     * minus -60000 is always at least 60000.
     */
    private long lastCheck = -CHECK_INTERVAL_MS;

    private Activity host;
    private AlertDialog dialog;
    private Release release;
    private Phase phase;
    private File apk;
    private int progress;
    /**
     * Minus one means no session is tracked.
     */
    private int installSessionId = -1;
    /**
     * Set while a manual check waits for its result, so exactly one toast reports the outcome.
     */
    private boolean manualCheckRequested;
    private boolean checking;
    /**
     * Set when the user sends a non-forced download to the background; showState then shows no
     * progress dialog.
     */
    private boolean hideProgress;
    private long installDeadline;
    /**
     * System confirmation intent not yet launched; showState starts it once and clears it.
     */
    private Intent pendingConfirmation;
    /**
     * Set once the system asked for confirmation; it suppresses the install timeout, since the
     * user may take any time.
     */
    private boolean awaitingConfirmation;
    /**
     * When set and the phase is READY, showState starts the install instead of showing a dialog.
     */
    private boolean automaticallyInstall;
    /**
     * Set while an abandon for a retry is in flight, so an aborted result restarts the install
     * instead of reporting failure.
     */
    private boolean retryInstallRequested;

    /**
     * Error or hint text shown by the RETRY_DOWNLOAD and READY dialogs.
     */
    private String detail;

    AppUpdateController(Application application, BusinessApi api) {
        this.api = api;
        packageName = application.getPackageName();
        installer = new AppUpdateInstaller(application);
        installState = application.getSharedPreferences("app_update_install", Context.MODE_PRIVATE);
        // Restoring in the constructor puts state in place before any activity resumes.
        restoreInstallSession();
    }

    /**
     * Rebuilds INSTALLING state from the stored keys. Missing or invalid values, a session owned
     * by another package or any runtime error clear the stored state; the thrown
     * NameNotFoundException only jumps to that shared catch.
     */
    private void restoreInstallSession() {
        int sessionId = installState.getInt("sessionId", -1);
        if (sessionId < 0) {
            return;
        }
        try {
            long versionCode = installState.getLong("versionCode", 0);
            HttpUrl url = AppUpdateInstaller.httpsDownloadUrl(installState.getString("url", ""));
            String expectedSha256 = installState.getString("sha256", "");
            String versionName = installState.getString("versionName", "");
            if (versionCode <= 0 || url == null || versionName.isEmpty()) {
                throw new PackageManager.NameNotFoundException();
            }
            File cachedApk = installer.cachedArchive(url, versionCode, expectedSha256);
            // The installed version already reaches the stored one, so the install finished while
            // no result could be received: delete the archive on the worker and forget the
            // session.
            if (installer.installedVersion() >= versionCode) {
                worker.execute(cachedApk::delete);
                installState.edit().clear().apply();
                return;
            }
            PackageInstaller.SessionInfo session = installer.getSessionInfo(sessionId);
            if (session == null || !packageName.equals(session.getAppPackageName())) {
                throw new PackageManager.NameNotFoundException();
            }
            release = new Release(versionCode, versionName, url,
                    installState.getBoolean("force", false), expectedSha256);
            apk = cachedApk;
            phase = Phase.INSTALLING;
            installSessionId = sessionId;
            // Restoring this flag keeps the timeout from abandoning a session whose confirmation
            // page was already shown.
            awaitingConfirmation = installState.getBoolean("awaitingConfirmation", false);
            startInstallTimeout(sessionId);
            // SessionInfo.isCommitted needs API 29; below that, the restored session is left to a
            // result or the timeout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !session.isCommitted()) {
                commitStoredSession(sessionId);
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            installState.edit().clear().apply();
        }
    }

    /**
     * Only these four activities host the dialog. Deadlines that passed while paused are checked
     * first, then the queued poll is replaced by an immediate one.
     */
    @Override public void onActivityResumed(Activity activity) {
        if (!(activity instanceof MainActivity) && !(activity instanceof ChatActivity)
                && !(activity instanceof MomentsActivity)
                && !(activity instanceof BroadcastActivity)) {
            return;
        }
        host = activity;
        // Returning from the install permission screen: auto-install only if permission is now
        // granted, otherwise show a hint.
        if (phase == Phase.SYSTEM_SETTINGS) {
            phase = Phase.READY;
            automaticallyInstall = installer.canInstall();
            if (!automaticallyInstall) {
                detail = "请在系统设置中允许此应用安装更新";
            }
        }
        checkInstallTimeout();
        showState();
        main.removeCallbacks(foregroundCheck);
        pollForUpdates();
    }

    /**
     * Pausing the host stops polling and closes the dialog; the phase is kept, so the next resume
     * shows it again.
     */
    @Override public void onActivityPaused(Activity activity) {
        if (host == activity) {
            host = null;
            main.removeCallbacks(foregroundCheck);
            dismissDialog();
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override public void onActivityStarted(Activity activity) {}

    @Override public void onActivityStopped(Activity activity) {}

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * Schedules the next poll from the time left in the interval. Example: the last check was 20 s
     * ago, so the call is skipped and the next poll comes in 40000 ms. If a check just ran,
     * lastCheck equals now and the delay is 60000. A delay of zero or less falls back to the full
     * interval.
     */
    private void pollForUpdates() {
        if (!hasVisibleHost()) {
            return;
        }
        checkForUpdate(false);
        long delay = CHECK_INTERVAL_MS - (SystemClock.elapsedRealtime() - lastCheck);
        main.postDelayed(foregroundCheck, delay > 0 ? delay : CHECK_INTERVAL_MS);
    }

    /**
     * Manual entry point. During a download it brings back the progress dialog even after it was
     * sent to the background; during an install it only shows the state.
     */
    void checkNow() {
        if (phase == Phase.DOWNLOADING) {
            hideProgress = false;
            showState();
        } else if (phase == Phase.INSTALLING) {
            showState();
        } else {
            checkForUpdate(true);
        }
    }

    private boolean updateInProgress() {
        return phase == Phase.DOWNLOADING || phase == Phase.SYSTEM_SETTINGS
                || phase == Phase.INSTALLING;
    }

    /**
     * A manual request toasts once, even when a check is already running, and that running check's
     * result then reports to the user. Automatic requests obey the interval. The worker fetches
     * and parses; the outcome is applied on the main thread.
     */
    private void checkForUpdate(boolean manual) {
        if (!hasVisibleHost() || updateInProgress()) {
            return;
        }
        if (manual && !manualCheckRequested) {
            showCheckMessage("正在检查更新…");
            manualCheckRequested = true;
        }
        if (checking) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!manual && now - lastCheck < CHECK_INTERVAL_MS) {
            return;
        }
        lastCheck = now;
        checking = true;
        worker.execute(() -> {
            try {
                long installedVersion = installer.installedVersion();
                Release latest = Release.from(api.fetchAndroidUpdate(FORMAL_PACKAGE),
                        FORMAL_PACKAGE, installedVersion);
                main.post(() -> {
                    // A build under another package never downloads the formal release; only a
                    // manual check tells the user about it.
                    if (latest != null && !FORMAL_PACKAGE.equals(packageName)) {
                        if (finishCheck()) {
                            showCheckMessage("正式版有更新 " + latest.versionName + "，请使用正式版安装");
                        }
                    } else {
                        applyRelease(latest);
                    }
                });
            } catch (IOException | PackageManager.NameNotFoundException | RuntimeException ignored) {
                main.post(() -> {
                    if (finishCheck()) {
                        showCheckMessage("暂时无法检查更新，请稍后重试");
                    }
                });
            }
        });
    }

    /**
     * Clears the running flag and consumes the manual request, returning whether the result should
     * be toasted.
     */
    private boolean finishCheck() {
        checking = false;
        boolean wasManual = manualCheckRequested;
        manualCheckRequested = false;
        return wasManual;
    }

    private void showCheckMessage(String message) {
        if (hasVisibleHost()) {
            Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a check result without disturbing an update that is already under way.
     */
    private void applyRelease(Release latest) {
        boolean manual = finishCheck();
        if (updateInProgress()) {
            return;
        }
        // Unchanged result: both are null, or every field matches.
        if (release == null ? latest == null : release.sameAs(latest)) {
            // A forced release that failed to download is retried by any check, automatic or not.
            if (latest != null && latest.force && phase == Phase.RETRY_DOWNLOAD
                    && hasVisibleHost()) {
                download();
                return;
            }
            if (!manual) {
                return;
            }
            if (latest == null) {
                showCheckMessage("已是最新版本");
                return;
            }
            if (phase == Phase.RETRY_DOWNLOAD) {
                download();
            } else if (phase == Phase.LATER) {
                // A postponed release goes back to READY if its archive file still exists,
                // otherwise back to OFFER.
                phase = apk != null && apk.isFile() ? Phase.READY : Phase.OFFER;
                showState();
            } else {
                showState();
            }
            return;
        }
        // A new or withdrawn release resets the archive, auto-install and message; a forced one
        // starts downloading without asking.
        release = latest;
        apk = null;
        automaticallyInstall = false;
        detail = null;
        phase = latest == null ? null : Phase.OFFER;
        if (latest != null && latest.force) {
            download();
        } else {
            showState();
            if (manual && latest == null) {
                showCheckMessage("已是最新版本");
            }
        }
    }

    /**
     * The captured target lets later callbacks find out whether the release was replaced
     * meanwhile; their results are then dropped by the reference check.
     */
    private void download() {
        Release target = release;
        phase = Phase.DOWNLOADING;
        progress = 0;
        hideProgress = false;
        detail = null;
        showState();
        worker.execute(() -> {
            try {
                File downloaded = installer.download(target.url, target.versionCode,
                        target.sha256, value -> main.post(() -> showProgress(target, value)));
                main.post(() -> {
                    if (release == target) {
                        apk = downloaded;
                        phase = Phase.READY;
                        automaticallyInstall = true;
                        showState();
                    }
                });
            } catch (IOException error) {
                // The exception message is shown as given; a null message gets a default text in
                // downloadFailed.
                main.post(() -> downloadFailed(target, error.getMessage()));
            } catch (RuntimeException error) {
                main.post(() -> downloadFailed(target, "更新包处理失败，请稍后重试"));
            }
        });
    }

    private void downloadFailed(Release target, String message) {
        if (release == target) {
            phase = Phase.RETRY_DOWNLOAD;
            detail = message == null ? "下载失败，请检查网络后重试" : message;
            showState();
        }
    }

    /**
     * Updates the open dialog's message in place instead of rebuilding the dialog on every
     * percent.
     */
    private void showProgress(Release target, int percent) {
        if (release != target || phase != Phase.DOWNLOADING) {
            return;
        }
        progress = percent;
        if (dialog != null) {
            dialog.setMessage(progressLabel());
        }
    }

    /**
     * Zero shows no number; 42 appends " 42%".
     */
    private String progressLabel() {
        return progress == 0 ? "正在下载更新…" : "正在下载更新… " + progress + "%";
    }

    /**
     * Needs a host and an archive. A deleted archive file triggers a fresh download. Without
     * install permission it opens the system settings. Otherwise the worker prepares a session and
     * saves it with a synchronous commit() before the session is committed, so a process killed
     * mid-install can be restored; if the save fails, the session is abandoned.
     */
    private void install() {
        if (host == null || apk == null) {
            return;
        }
        automaticallyInstall = false;
        File installPackage = apk;
        if (!installPackage.isFile()) {
            download();
            return;
        }
        if (!installer.canInstall()) {
            dismissDialog();
            try {
                // The phase is set before opening settings so the next resume rechecks permission;
                // if the settings screen cannot open, installFailed moves the phase to READY.
                phase = Phase.SYSTEM_SETTINGS;
                installer.openInstallSettings(host);
            } catch (RuntimeException error) {
                installFailed("请在系统设置中允许此应用安装更新");
            }
            return;
        }
        Release candidate = release;
        phase = Phase.INSTALLING;
        showState();
        worker.execute(() -> {
            try {
                int sessionId = installer.prepareSession(installPackage, candidate.force);
                if (!installState.edit()
                        .putInt("sessionId", sessionId)
                        .putLong("versionCode", candidate.versionCode)
                        .putString("versionName", candidate.versionName)
                        .putString("url", candidate.url.toString())
                        .putString("sha256", candidate.sha256)
                        .putBoolean("force", candidate.force)
                        .putBoolean("awaitingConfirmation", false)
                        .commit()) {
                    installer.abandonSession(sessionId);
                    throw new IOException("Cannot save pending update session");
                }
                main.post(() -> {
                    installSessionId = sessionId;
                    startInstallTimeout(sessionId);
                    commitStoredSession(sessionId);
                });
            } catch (IOException | RuntimeException e) {
                main.post(() -> installFailed("无法准备安装，请检查存储空间后重试"));
            }
        });
    }

    /**
     * Queued timeout checks are not removed; one left over from an earlier session is ignored
     * through the id comparison.
     */
    private void startInstallTimeout(int sessionId) {
        installDeadline = SystemClock.elapsedRealtime() + INSTALL_TIMEOUT_MS;
        main.postDelayed(() -> {
            if (installSessionId == sessionId) {
                checkInstallTimeout();
            }
        }, INSTALL_TIMEOUT_MS);
    }

    /**
     * A failed commit is reported only if this session is still the current one.
     */
    private void commitStoredSession(int sessionId) {
        worker.execute(() -> {
            try {
                installer.commitSession(sessionId);
            } catch (IOException | RuntimeException e) {
                main.post(() -> {
                    if (installSessionId == sessionId) {
                        installFailed("系统未能启动安装，请重试");
                    }
                });
            }
        });
    }

    /**
     * Results for any other session, or arriving outside INSTALLING, are ignored.
     */
    void onInstallResult(Intent intent) {
        if (phase != Phase.INSTALLING) {
            return;
        }
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (sessionId != installSessionId || installSessionId < 0) {
            return;
        }
        // A missing status counts as failure and falls through to the default branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // The typed getParcelableExtra overload exists only from API 33.
                Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                pendingConfirmation = confirmation;
                if (confirmation == null) {
                    installFailed("系统未返回安装确认页面，请重试");
                    break;
                }
                awaitingConfirmation = true;
                // Persisted so a restored session also keeps the timeout suppressed.
                installState.edit().putBoolean("awaitingConfirmation", true).apply();
                showState();
                break;
            case PackageInstaller.STATUS_SUCCESS:
                clearInstallSession();
                File installedApk = apk;
                release = null;
                apk = null;
                phase = null;
                dismissDialog();
                if (installedApk != null) {
                    worker.execute(installedApk::delete);
                }
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // The abandon issued by retryPendingInstall can end in an aborted result; in that
                // case the install starts over with a new session.
                if (retryInstallRequested) {
                    restartInstall();
                } else {
                    installFailed("安装已取消，确认系统提示后即可完成更新");
                }
                break;
            default:
                installFailed("系统未能安装更新，请检查安装权限和存储空间后重试");
                break;
        }
    }

    /**
     * Fails only with a visible host, a tracked session, no pending confirmation and a deadline
     * that has passed.
     */
    private void checkInstallTimeout() {
        if (!hasVisibleHost() || installSessionId < 0 || awaitingConfirmation
                || SystemClock.elapsedRealtime() < installDeadline) {
            return;
        }
        installFailed("系统安装未完成，请重试");
    }

    /**
     * Resets the in-memory session fields and clears every stored key.
     */
    private void clearInstallSession() {
        installSessionId = -1;
        pendingConfirmation = null;
        awaitingConfirmation = false;
        retryInstallRequested = false;
        installState.edit().clear().apply();
    }

    /**
     * The id is captured before clearing so the system session can still be abandoned. The archive
     * is kept, so the READY dialog offers to continue; auto-install stays off and the user must
     * tap.
     */
    private void installFailed(String message) {
        int sessionId = installSessionId;
        clearInstallSession();
        if (sessionId >= 0) {
            worker.execute(() -> installer.abandonSession(sessionId));
        }
        phase = Phase.READY;
        detail = message;
        showState();
    }

    /**
     * Ignores repeated taps. It restarts only after the system has removed the abandoned session;
     * otherwise it clears the flag so the user can try again.
     */
    private void retryPendingInstall() {
        if (retryInstallRequested) {
            return;
        }
        retryInstallRequested = true;
        int sessionId = installSessionId;
        worker.execute(() -> {
            installer.abandonSession(sessionId);
            boolean removed = false;
            try {
                removed = installer.getSessionInfo(sessionId) == null;
            } catch (RuntimeException ignored) {
            }
            boolean installerRemoved = removed;
            main.post(() -> {
                if (installSessionId != sessionId) {
                    return;
                }
                if (installerRemoved) {
                    restartInstall();
                } else {
                    retryInstallRequested = false;
                    showCheckMessage("系统正在处理安装，请稍后重试");
                }
            });
        });
    }

    /**
     * Starts over with the archive already downloaded; apk stays set, so install() goes straight
     * to a new session.
     */
    private void restartInstall() {
        clearInstallSession();
        phase = Phase.READY;
        detail = null;
        install();
    }

    /**
     * LATER hides every dialog until a manual check brings the release back.
     */
    private void postpone() {
        phase = Phase.LATER;
        dismissDialog();
    }

    private void showInBackground() {
        hideProgress = true;
        dismissDialog();
    }

    /**
     * Offered for installs and forced updates. If the task moved back it is treated like a pause;
     * if not, the dialog that was just closed is shown again.
     */
    private void moveUpdateToBackground() {
        if (host == null) {
            return;
        }
        if (host.moveTaskToBack(true)) {
            host = null;
            main.removeCallbacks(foregroundCheck);
            dismissDialog();
        } else {
            showState();
        }
    }

    private boolean hasVisibleHost() {
        return host != null && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Central renderer that always dismisses first, so at most one dialog is open. It may start an
     * install or launch a pending confirmation instead of showing a dialog.
     */
    private void showState() {
        dismissDialog();
        if (!hasVisibleHost() || release == null || phase == Phase.LATER
                || phase == Phase.SYSTEM_SETTINGS
                || phase == Phase.DOWNLOADING && hideProgress) {
            return;
        }
        if (phase == Phase.READY && automaticallyInstall) {
            install();
            return;
        }
        if (pendingConfirmation != null) {
            Intent confirmation = pendingConfirmation;
            pendingConfirmation = null;
            try {
                host.startActivity(confirmation);
            } catch (RuntimeException e) {
                installFailed("暂时无法打开系统安装确认页面，请重试");
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle((release.force ? "需要更新至 " : "发现新版本 ") + release.versionName);
        switch (phase) {
            case OFFER:
                builder.setMessage("下载完成后将使用系统安装程序。")
                        .setPositiveButton("更新", (dialogInterface, which) -> download())
                        .setNegativeButton("稍后", (dialogInterface, which) -> postpone())
                        .setOnCancelListener(dialogInterface -> postpone());
                break;
            case DOWNLOADING:
                builder.setMessage(progressLabel());
                if (!release.force) {
                    builder.setNegativeButton("后台下载", (dialogInterface, which) -> showInBackground())
                            .setOnCancelListener(dialogInterface -> showInBackground());
                }
                break;
            case RETRY_DOWNLOAD:
                // The null listener is replaced after show(). That keeps the dialog open on click
                // and routes the tap to a manual check, which downloads again while the release is
                // unchanged.
                builder.setMessage(detail).setPositiveButton("重新下载", null);
                if (!release.force) {
                    builder.setNegativeButton("稍后", (dialogInterface, which) -> postpone())
                            .setOnCancelListener(dialogInterface -> postpone());
                }
                break;
            case READY:
                builder.setMessage(detail == null ? "更新包已下载。" : detail)
                        .setPositiveButton("继续安装", (dialogInterface, which) -> install());
                if (release.force) {
                    // Also replaced after show(); for an unchanged release the manual check just
                    // shows this state again.
                    builder.setNeutralButton("检查更新", null);
                } else {
                    builder.setNegativeButton("稍后", (dialogInterface, which) -> postpone())
                            .setOnCancelListener(dialogInterface -> postpone());
                }
                break;
            case INSTALLING:
                if (awaitingConfirmation) {
                    builder.setMessage("安装尚未完成。若系统安装界面已关闭，可以重新发起。")
                            .setPositiveButton("重新安装", (dialogInterface, which) -> retryPendingInstall());
                } else {
                    builder.setMessage("正在安装更新…");
                }
                break;
            default:
                return;
        }
        // Installs and forced updates offer only moving the task to the background; back and
        // outside taps cannot simply close these dialogs.
        boolean canMoveToBackground = phase == Phase.INSTALLING
                || release.force && (phase == Phase.DOWNLOADING || phase == Phase.READY
                || phase == Phase.RETRY_DOWNLOAD);
        if (canMoveToBackground) {
            builder.setNegativeButton("退到后台", (dialogInterface, which) -> moveUpdateToBackground())
                    .setOnCancelListener(dialogInterface -> moveUpdateToBackground());
        }
        dialog = builder.show();
        if (canMoveToBackground) {
            dialog.setCanceledOnTouchOutside(false);
        }
        // Evaluated as (READY and forced) or RETRY_DOWNLOAD.
        if (phase == Phase.READY && release.force || phase == Phase.RETRY_DOWNLOAD) {
            int button = phase == Phase.RETRY_DOWNLOAD
                    ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL;
            dialog.getButton(button).setOnClickListener(view -> checkForUpdate(true));
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * A null phase means no release is offered.
     */
    private enum Phase {
        OFFER,
        DOWNLOADING,
        RETRY_DOWNLOAD,
        READY,
        SYSTEM_SETTINGS,
        INSTALLING,
        LATER
    }

    /**
     * Immutable release description, parsed from the API response or rebuilt from stored install
     * state.
     */
    private static final class Release {
        final long versionCode;
        final String versionName;
        final HttpUrl url;
        final boolean force;
        final String sha256;

        private Release(long versionCode, String versionName, HttpUrl url, boolean force,
                String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.url = url;
            this.force = force;
            this.sha256 = sha256;
        }

        /**
         * A non-zero code is an error and empty data means no update. A version at or below the
         * installed one returns null before the other checks, so an invalid entry for an old
         * version is not an error. Otherwise the version code must be 1 to 2100000000, a given
         * packageName must match, and the name must be 1 to 80 characters. The URL must pass
         * httpsDownloadUrl, the hash must be empty or 64 hex digits, and force must be a JSON
         * boolean, so the string "true" is rejected.
         */
        static Release from(JSONObject body, String expectedPackage, long installedVersion)
                throws IOException {
            if (body.optInt("code", -1) != 0) {
                throw new IOException("无法获取版本配置");
            }
            JSONObject data = body.optJSONObject("data");
            if (data == null || data.length() == 0) {
                return null;
            }
            long versionCode = data.optLong("versionCode", 0);
            if (versionCode > 0 && versionCode <= installedVersion) {
                return null;
            }
            String versionName = data.optString("versionName").trim();
            HttpUrl url = AppUpdateInstaller.httpsDownloadUrl(data.optString("downloadUrl"));
            // Checking for an explicit JSON null first keeps it from being read as text.
            String sha256 = data.isNull("sha256") ? "" : data.optString("sha256").trim();
            Object force = data.opt("force");
            if (versionCode <= 0 || versionCode > 2_100_000_000L
                    || !expectedPackage.equals(data.optString("packageName", expectedPackage))
                    || versionName.isEmpty() || versionName.length() > 80 || url == null
                    || (!sha256.isEmpty() && !sha256.matches("[a-fA-F0-9]{64}"))
                    || !(force instanceof Boolean)) {
                throw new IOException("更新配置无效");
            }
            return new Release(versionCode, versionName, url, (Boolean) force, sha256);
        }

        /**
         * Compares every field, with the hash compared case-insensitively; a null other never
         * matches.
         */
        boolean sameAs(Release other) {
            return other != null && versionCode == other.versionCode
                    && versionName.equals(other.versionName) && url.equals(other.url)
                    && force == other.force && sha256.equalsIgnoreCase(other.sha256);
        }
    }
}
