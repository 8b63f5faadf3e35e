/*
 * Downloads, checks and installs an update APK for the running app. A caller vets the address with
 * httpsDownloadUrl, then calls download to fetch or reuse an archive in the "app-update" cache
 * folder. It then calls prepareSession to copy that archive into a PackageInstaller session, and
 * commitSession to hand the session to the system, whose result is sent to
 * AppUpdateInstallReceiver. Checking covers the SHA-256 when one is given, then package name,
 * exact version, a version strictly above the installed one, and matching signing certificates.
 * canInstall and openInstallSettings handle the unknown-sources permission on Android O and later.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class AppUpdateInstaller {

  /**
   * A 256 MiB cap, enforced both against the declared Content-Length and while bytes stream in.
   */
  private static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
  private static final long CACHE_RETENTION_MS = TimeUnit.DAYS.toMillis(2);

  private final Context app;
  /**
   * Redirects that switch between http and https are not followed. callTimeout bounds the whole
   * call, body reading included, at ten minutes.
   */
  private final OkHttpClient http = new OkHttpClient.Builder()
      .followSslRedirects(false).connectTimeout(12, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS)
      .callTimeout(10, TimeUnit.MINUTES).build();
  private final File cache;

  AppUpdateInstaller(Context app) { this.app = app; cache = new File(app.getCacheDir(), "app-update"); }

  /**
   * Returns null unless the address is https with no user name, password or fragment; for example,
   * an http URL or one ending in "#x" yields null.
   */
  static HttpUrl httpsDownloadUrl(String value) {
    HttpUrl url = HttpUrl.parse(value);
    return url != null && url.isHttps() && url.username().isEmpty() && url.password().isEmpty()
        && url.fragment() == null ? url : null;
  }

  long installedVersion() throws PackageManager.NameNotFoundException {
    return version(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
  }

  /**
   * The name joins the version code with a SHA-256 of the URL and the expected hash. A changed URL
   * or checksum for the same version therefore maps to a new file; for version 42 the name is
   * "update-42-" plus 64 hex characters plus ".apk".
   */
  File cachedArchive(HttpUrl url, long versionCode, String expectedSha256) {
    String identity = hex(sha256().digest((url + "\n" + expectedSha256).getBytes(StandardCharsets.UTF_8)));
    return new File(cache, "update-" + versionCode + "-" + identity + ".apk");
  }

  File download(HttpUrl url, long versionCode, String expectedSha256, ProgressListener progress) throws IOException {
    if (!cache.isDirectory() && !cache.mkdirs()) {
      throw new IOException("无法保存更新包，请检查存储空间");
    }
    removeStaleFiles();
    File destination = cachedArchive(url, versionCode, expectedSha256);
    // A cached file is reused only when a checksum is known; if it fails checking, control falls
    // through to delete it and download again.
    if (destination.isFile() && !expectedSha256.isEmpty()) {
      try { verifyCachedArchive(destination, versionCode, expectedSha256); return destination; }
      catch (IOException ignored) { }
    }
    if (destination.isFile() && !destination.delete()) {
      throw new IOException("无法清理旧更新包，请检查存储空间");
    }
    // The temp file sits in the same folder so renameTo stays on one filesystem. The finally
    // block's delete finds nothing once the rename has succeeded.
    File temp = File.createTempFile("update-", ".part", cache);
    try {
      copyDownload(url, temp, expectedSha256, progress);
      if (!temp.renameTo(destination)) {
        throw new IOException("无法保存已下载的更新包");
      }
      // Checking after the rename deletes a rejected package so a later call cannot reuse it.
      try {
        verifyArchive(destination, versionCode);
      } catch (IOException invalid) {
        destination.delete();
        throw invalid;
      }
      return destination;
    } finally {
      temp.delete();
    }
  }

  private void copyDownload(HttpUrl url, File destination, String expectedSha256,
      ProgressListener progress) throws IOException {
    Request request = new Request.Builder().url(url).build();
    try (Response response = http.newCall(request).execute()) {
      ResponseBody body = response.body();
      // The final request's URL is checked because redirects may have changed it.
      if (!response.isSuccessful() || body == null || !response.request().url().isHttps()) {
        throw new DownloadFailure("下载失败，请检查网络后重试");
      }
      // contentLength is -1 when the server gives no length. That passes this check, skips
      // progress reports, and leaves the size to the byte count below.
      long total = body.contentLength();
      if (total == 0 || total > MAX_APK_BYTES) {
        throw new DownloadFailure("更新包大小异常，请联系管理员");
      }
      MessageDigest digest = expectedSha256.isEmpty() ? null : sha256();
      long copied = 0;
      int lastPercent = 0;
      try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(destination)) {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          copied += read;
          if (copied > MAX_APK_BYTES) {
            throw new DownloadFailure("更新包大小异常，请联系管理员");
          }
          output.write(buffer, 0, read);
          if (digest != null) {
            digest.update(buffer, 0, read);
          }
          if (total > 0) {
            // Progress is capped at 99 and reported only in steps of at least five points. For
            // example, with total 10,000,000 and 5,200,000 copied, the value is 52, sent only if
            // the last report was 47 or lower.
            int percent = (int) Math.min(99, copied * 100 / total);
            if (percent >= lastPercent + 5) {
              lastPercent = percent;
              progress.onProgress(percent);
            }
          }
        }
      }
      // Fails on an empty body or, when a length was declared, any shortfall or excess against it.
      if (copied == 0 || total > 0 && copied != total) {
        throw new DownloadFailure("更新包下载不完整，请重试");
      }
      if (digest != null && !expectedSha256.equalsIgnoreCase(hex(digest.digest()))) {
        throw new DownloadFailure("更新包校验失败，请联系管理员");
      }
    } catch (IOException failure) {
      if (failure instanceof DownloadFailure) {
        throw failure;
      }
      throw new IOException("下载失败，请检查网络和存储空间后重试", failure);
    }
  }

  private void verifyCachedArchive(File archive, long versionCode, String expectedSha256) throws IOException {
    if (!expectedSha256.isEmpty()) {
      MessageDigest digest = sha256();
      try (InputStream input = new FileInputStream(archive)) {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          digest.update(buffer, 0, count);
        }
      }
      if (!expectedSha256.equalsIgnoreCase(hex(digest.digest()))) {
        throw new IOException("已下载更新包校验失败");
      }
    }
    verifyArchive(archive, versionCode);
  }

  /**
   * Parsing errors surface as RuntimeException or NameNotFoundException and are turned into
   * IOException, so callers handle one exception type.
   */
  private void verifyArchive(File apk, long versionCode) throws IOException {
    PackageManager packages = app.getPackageManager();
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    try {
      PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), flags);
      PackageInfo installed = packages.getPackageInfo(app.getPackageName(), flags);
      if (archive == null || !app.getPackageName().equals(archive.packageName)
          || version(archive) != versionCode || versionCode <= version(installed)) {
        throw new IOException("更新包与当前应用或发布版本不匹配，请联系管理员");
      }
      Signature[] trusted = signatures(installed), candidate = signatures(archive);
      // Comparing as sets ignores signer order and duplicates. An installed app with no readable
      // signers always fails.
      if (trusted.length == 0 || !new HashSet<>(Arrays.asList(trusted)).equals(new HashSet<>(Arrays.asList(candidate)))) {
        throw new IOException("更新包签名与当前应用不一致，请联系管理员");
      }
    } catch (PackageManager.NameNotFoundException | RuntimeException invalid) {
      throw new IOException("无法验证更新包，请联系管理员", invalid);
    }
  }

  /**
   * On Android P and later this uses the current APK signers from signingInfo; a missing value
   * becomes an empty array.
   */
  private static Signature[] signatures(PackageInfo packageInfo) {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? (packageInfo.signingInfo == null ? null : packageInfo.signingInfo.getApkContentsSigners())
        : packageInfo.signatures;
    return signatures == null ? new Signature[0] : signatures;
  }

  /**
   * On P and later getLongVersionCode includes the major version; older releases only have the int
   * versionCode.
   */
  private static long version(PackageInfo packageInfo) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }

  /**
   * Before Android O there is no per-app install permission to check.
   */
  boolean canInstall() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || app.getPackageManager().canRequestPackageInstalls();
  }

  void openInstallSettings(Activity activity) throws ActivityNotFoundException {
    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.fromParts("package", app.getPackageName(), null)));
  }

  /**
   * Streams the archive into a new session as "base.apk" and returns its id, not yet committed. On
   * Android S and later, skipUserAction asks that no confirmation be required. Any failure
   * abandons the session before rethrowing.
   */
  int prepareSession(File archive, boolean skipUserAction) throws IOException {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(app.getPackageName());
    params.setSize(archive.length());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(skipUserAction
          ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
          : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId);
        InputStream input = new FileInputStream(archive);
        OutputStream output = session.openWrite("base.apk", 0, archive.length())) {
      byte[] buffer = new byte[64 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      // fsync makes the written bytes durable before the session can be committed.
      session.fsync(output);
      return sessionId;
    } catch (IOException | RuntimeException failure) {
      abandonSession(sessionId);
      throw failure;
    }
  }

  void commitSession(int sessionId) throws IOException {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    Intent callback = new Intent(app, AppUpdateInstallReceiver.class);
    // FLAG_MUTABLE on S and later lets the installer fill in its status extras.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    // Using the session id as the request code gives each session its own PendingIntent.
    PendingIntent result = PendingIntent.getBroadcast(app, sessionId, callback, flags);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      session.commit(result.getIntentSender());
    }
  }

  PackageInstaller.SessionInfo getSessionInfo(int sessionId) {
    return app.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
  }

  /**
   * Runtime errors, for example for a session that no longer exists, are ignored so cleanup never
   * throws.
   */
  void abandonSession(int sessionId) {
    try {
      app.getPackageManager().getPackageInstaller().abandonSession(sessionId);
    } catch (RuntimeException ignored) {
    }
  }

  private void removeStaleFiles() {
    File[] files = cache.listFiles();
    if (files == null) return;
    long expiresBefore = System.currentTimeMillis() - CACHE_RETENTION_MS;
    for (File file : files) {
      // Leftover ".part" files from interrupted downloads are removed at once; any file older than
      // two days is also removed.
      if (file.getName().endsWith(".part") || file.lastModified() < expiresBefore) {
        file.delete();
      }
    }
  }

  private static MessageDigest sha256() {
    try { return MessageDigest.getInstance("SHA-256"); }
    catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 unavailable", impossible); }
  }

  /**
   * Produces lowercase hex, two characters per byte; callers compare with equalsIgnoreCase, so an
   * uppercase expected hash also matches.
   */
  private static String hex(byte[] value) {
    StringBuilder result = new StringBuilder(value.length * 2);
    for (byte item : value) {
      result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return result.toString();
  }

  interface ProgressListener { void onProgress(int percent); }

  /**
   * Marks errors whose message should reach the caller unchanged, as opposed to low-level I/O
   * failures.
   */
  private static final class DownloadFailure extends IOException {
    DownloadFailure(String message) { super(message); }
  }
}
