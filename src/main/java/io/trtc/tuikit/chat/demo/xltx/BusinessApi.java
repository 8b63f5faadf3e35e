/*
 * Talks to the app's backend over HTTP for sign-in, registration, session refresh, update checks
 * and general JSON and multipart requests. Each request goes through call, which asks origin() for
 * a base URL, adds the bearer token when a Session is given, and unwraps the reply. The choice of
 * origin is shared state guarded by this object's lock. A network failure records the origin as
 * failed, and the next origin() asks EndpointRoutes to choose again. Sessions are kept as JSON in
 * their own preferences file, apart from the origin data.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's backend client. The origin comes from EndpointRoutes, for which this class is the
 * Network; the chosen origin and config URL are kept in preferences. Replies are
 * {"code":0,"data":{...}}; get/post/patch/delete/multipart return data, and any HTTP error or
 * non-zero code becomes a Failure carrying the server's message.
 *
 * The setting "xltx.backend" (a system property, else application meta-data) names a local
 * stand-in as an https origin such as https://127.0.0.1:8443. With it, no request leaves that
 * origin: other URLs (the built-in config files) fail at once, EndpointRoutes falls back to the
 * stand-in's /cos.txt. Its certificate is trusted as a device trusts an installed one: through the
 * platform's default trust.
 */
final class BusinessApi implements EndpointRoutes.Network {
    /**
     * The same key is read first as a system property and then as application meta-data.
     */
    static final String SETTING = "xltx.backend";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** A signed-in member: the auth token plus the IM credentials (user ID, sdkAppId, userSig). */
    static final class Session {
        final String userId;
        final String displayName;
        final String regId;
        final String phone;
        final int sdkAppId;
        final String token;
        final String userSig;
        final long userSigExpiresAt;

        /**
         * userId, sdkAppId and token are required, so a missing one throws JSONException. The
         * other fields default to "" or 0.
         */
        Session(JSONObject data) throws JSONException {
            userId = data.getString("userId");
            displayName = data.optString("displayName");
            regId = data.optString("regId");
            phone = data.optString("phone");
            sdkAppId = data.getInt("sdkAppId");
            token = data.getString("token");
            userSig = data.optString("userSig");
            userSigExpiresAt = data.optLong("userSigExpiresAt");
        }

        /** True when the stored userSig is missing or has less than a day left. */
        boolean needsImRefresh() {
            // Expiry is in seconds, compared with the current time in seconds; 86,400 seconds is
            // one day. For example, an expiry one hour away gives 3,600, which is less than
            // 86,400, so a refresh is due. A stored value of 0 always needs a refresh.
            return userSig.isEmpty() || userSigExpiresAt - System.currentTimeMillis() / 1000 < 86_400;
        }

        /**
         * Writes the same keys the constructor reads, so loadSession can rebuild the session.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("userId", userId).put("displayName", displayName)
                    .put("regId", regId).put("phone", phone).put("sdkAppId", sdkAppId)
                    .put("token", token).put("userSig", userSig)
                    .put("userSigExpiresAt", userSigExpiresAt);
        }
    }

    /** An HTTP error reply; the message is the server's text. */
    static final class Failure extends IOException {
        /**
         * This holds the HTTP status. A successful HTTP reply whose body code is non-zero also
         * becomes a Failure, so the status can be 200.
         */
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }

        /** 401: the member's token is unknown or expired, so the stored session is of no use. */
        boolean rejectsMemberSession() {
            return status == 401;
        }
    }

    private final Context context;
    private final SharedPreferences state;
    private final OkHttpClient http;
    /**
     * EndpointRoutes calls back into read and probe below.
     */
    private final EndpointRoutes routes = new EndpointRoutes(this);
    /** The setting's origin, or null for the built-in config files. */
    private final String local;
    /**
     * Parsed once so that execute can compare the host and port of each request.
     */
    private final HttpUrl localUrl;
    private String origin;
    private String configUrl;
    /**
     * Set by call after a network error and cleared by origin() once a new choice is made; guarded
     * by this.
     */
    private String failedOrigin;

    BusinessApi(Context context) {
        this.context = context.getApplicationContext();
        state = this.context.getSharedPreferences("xltx_api", Context.MODE_PRIVATE);
        local = EndpointRoutes.origin(setting(this.context));
        localUrl = local == null ? null : HttpUrl.get(local);
        // These defaults apply when execute is given no positive timeout.
        http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // The saved origin and config URL are restored only without the setting. With the setting,
        // both start null, so the first origin() selects.
        if (local == null) {
            origin = state.getString("origin", null);
            configUrl = state.getString("cos", null);
        }
    }

    private static String setting(Context context) {
        String value = System.getProperty(SETTING);
        // A system property takes precedence over the meta-data.
        if (value != null) return value;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString(SETTING);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, there is no setting.
            return null;
        }
    }

    // ---- session storage ----

    Session loadSession() throws IOException {
        String saved = context.getSharedPreferences("xltx_session", Context.MODE_PRIVATE)
                .getString("session", null);
        if (saved == null) return null;
        try {
            // A saved session that does not parse, or lacks a required field, is erased and
            // reported as absent, so the user must sign in again.
            return new Session(new JSONObject(saved));
        } catch (JSONException e) {
            clearSession();
            return null;
        }
    }

    void saveSession(Session session) throws IOException {
        try {
            // commit writes synchronously and returns false on failure, which is turned into an
            // IOException.
            if (!context.getSharedPreferences("xltx_session", Context.MODE_PRIVATE).edit()
                    .putString("session", session.toJson().toString()).commit()) {
                throw new IOException("无法保存登录信息");
            }
        } catch (JSONException e) {
            throw new IOException("无法保存登录信息", e);
        }
    }

    void clearSession() throws IOException {
        if (!context.getSharedPreferences("xltx_session", Context.MODE_PRIVATE).edit()
                .remove("session").commit()) {
            throw new IOException("无法清除登录信息");
        }
    }

    // ---- members ----

    Session signIn(String phone, String password) throws IOException {
        // A null session sends no Authorization header.
        return session(post(null, "/api/v1/auth/login", object("phone", phone, "password", password)));
    }

    Session register(String phone, String password, String nickname, String inviteCode,
            String smsCode) throws IOException {
        return session(post(null, "/api/v1/auth/register", object("phone", phone,
                "password", password, "nickname", nickname, "inviteCode", inviteCode,
                "smsCode", smsCode)));
    }

    JSONObject sendRegistrationCode(String phone) throws IOException {
        return post(null, "/api/v1/auth/sms-code", object("phone", phone));
    }

    /** A new token and new IM credentials; the old token stops working. */
    Session refreshSession(Session session) throws IOException {
        // The current token authorizes the request; the body is an empty object.
        return session(post(session, "/api/v1/auth/refresh", new JSONObject()));
    }

    /** The whole reply, {"code":0,"data":{...}}, where data is empty when there is no release. */
    JSONObject fetchAndroidUpdate(String packageName) throws IOException {
        // call is used without data(), so the whole reply comes back, and the package name is
        // URI-encoded into the query.
        return call("GET", null, "/api/v1/app/android-update?packageName=" + Uri.encode(packageName), null);
    }

    private static Session session(JSONObject data) throws IOException {
        try {
            return new Session(data);
        } catch (JSONException e) {
            // A malformed session becomes an IOException, so callers handle one exception type.
            throw new IOException("服务器返回的登录信息无效", e);
        }
    }

    // ---- requests ----

    JSONObject get(Session session, String path) throws IOException {
        return data(call("GET", session, path, null));
    }

    JSONObject post(Session session, String path, JSONObject body) throws IOException {
        return data(call("POST", session, path, RequestBody.create(body.toString(), JSON)));
    }

    JSONObject patch(Session session, String path, JSONObject body) throws IOException {
        return data(call("PATCH", session, path, RequestBody.create(body.toString(), JSON)));
    }

    JSONObject delete(Session session, String path) throws IOException {
        return data(call("DELETE", session, path, null));
    }

    /** POSTs the fields and the files, read through the ContentResolver, as multipart/form-data. */
    JSONObject multipart(Session session, String path, Map<String, String> fields,
            String fileField, List<Uri> files) throws IOException {
        // Each file is read fully into memory before it is added. The MIME type comes from the
        // ContentResolver, or application/octet-stream when that is unknown.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            body.addFormDataPart(field.getKey(), field.getValue());
        }
        for (Uri uri : files) {
            byte[] bytes;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("无法读取图片");
                bytes = in.readAllBytes();
            }
            String type = context.getContentResolver().getType(uri);
            body.addFormDataPart(fileField, fileName(uri), RequestBody.create(bytes,
                    MediaType.parse(type == null ? "application/octet-stream" : type)));
        }
        // OkHttp's MultipartBody.Builder cannot build a body with no parts, so an empty form gets
        // one placeholder field.
        if (fields.isEmpty() && files.isEmpty()) body.addFormDataPart("empty", "");
        return data(call("POST", session, path, body.build()));
    }

    private String fileName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name is used when it has one.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException ignored) {
            // The last path segment below serves as the name.
        }
        String last = uri.getLastPathSegment();
        // Otherwise the last path segment is used, and "file" when there is none.
        return last == null ? "file" : last;
    }

    private static JSONObject data(JSONObject reply) {
        JSONObject data = reply.optJSONObject("data");
        // A missing or non-object data field gives an empty object, never null.
        return data == null ? new JSONObject() : data;
    }

    private JSONObject call(String method, Session session, String path, RequestBody body)
            throws IOException {
        String base = origin();
        Request.Builder request = new Request.Builder().url(base + path).method(method, body);
        if (session != null) request.header("Authorization", "Bearer " + session.token);
        // A timeout of 0 keeps the client's default timeouts.
        try (Response response = execute(request.build(), 0)) {
            ResponseBody content = response.body();
            String text = content == null ? "" : content.string();
            JSONObject reply;
            try {
                // Both successful and failed replies are parsed for the body's code and message.
                reply = new JSONObject(text);
            } catch (JSONException e) {
                // This plain IOException is not a Failure, so the network-error handler below
                // catches it and marks the origin as failed.
                if (response.isSuccessful()) throw new IOException("服务器返回的数据无法解析");
                // An unparseable error body leaves the message empty, so the generic message with
                // the status code is used.
                reply = new JSONObject();
            }
            // A missing body code reads as -1. For example, HTTP 200 with {"code":5,"message":"x"}
            // gives Failure(200, "x"), and HTTP 500 with an HTML body gives Failure(500) with the
            // generic message.
            if (!response.isSuccessful() || reply.optInt("code", -1) != 0) {
                String message = reply.optString("message");
                throw new Failure(response.code(), message.isEmpty() ? "请求失败（" + response.code() + "）" : message);
            }
            return reply;
        } catch (Failure failure) {
            // Failure is itself an IOException, so it is caught first; a server reply never marks
            // the origin as failed.
            throw failure;
        } catch (IOException e) {
            // The next call chooses again, passing this origin as the failed one.
            synchronized (this) {
                // The origin is marked only if it still equals the base this call used, so a
                // switch another call has already made is not undone.
                if (base.equals(origin)) failedOrigin = origin;
            }
            throw new IOException("网络连接失败，请重试", e);
        }
    }

    private synchronized String origin() throws IOException {
        // The stored origin is reused while nothing has failed. Otherwise a choice is made,
        // including on the first call, when origin is null.
        if (origin != null && failedOrigin == null) return origin;
        // The last origin, or the setting's origin when none has been chosen yet, is passed along
        // with the failed one and whether the setting is in force.
        EndpointRoutes.Choice choice = routes.select(configUrl, origin != null ? origin : local,
                failedOrigin, local != null);
        origin = choice.origin;
        failedOrigin = null;
        // A config URL recovered by the choice replaces the stored one.
        if (choice.recoveredCos != null) configUrl = choice.recoveredCos;
        // The choice is persisted only without the setting, and apply writes it in the background.
        if (local == null) state.edit().putString("origin", origin).putString("cos", configUrl).apply();
        return origin;
    }

    private Response execute(Request request, int timeoutMs) throws IOException {
        HttpUrl url = request.url();
        // Only the host and port are compared. For example, a request to the same host on another
        // port fails here before any connection is made.
        if (localUrl != null && !(url.host().equals(localUrl.host()) && url.port() == localUrl.port())) {
            throw new IOException("只连接本地服务 " + local);
        }
        // A positive timeout builds a derived client with a total call timeout; otherwise the
        // shared client is used.
        OkHttpClient client = timeoutMs <= 0 ? http
                : http.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
        return client.newCall(request).execute();
    }

    // ---- EndpointRoutes.Network ----

    /** A 403 on a config file means it is withheld, which EndpointRoutes reports as Restricted. */
    @Override
    public String read(String url, int timeoutMs) throws IOException {
        try (Response response = execute(new Request.Builder().url(url).build(), timeoutMs)) {
            // A 403 is checked before the success test, so it becomes Restricted rather than a
            // plain HTTP error.
            if (response.code() == 403) throw new EndpointRoutes.Restricted();
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
            return body.string();
        }
    }

    @Override
    public void probe(String origin, int timeoutMs) throws IOException {
        // Only the status of /health matters; its body is ignored.
        try (Response response = execute(new Request.Builder().url(origin + "/health").build(), timeoutMs)) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
        }
    }

    private static JSONObject object(String... pairs) throws IOException {
        try {
            JSONObject object = new JSONObject();
            // Arguments alternate key and value, so an even count is expected. With Android's
            // org.json, putting a null value removes the key, so a null optional argument, such as
            // the invite code, is left out of the body.
            for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException e) {
            // A JSONException, such as one for a null key, is wrapped so callers see only
            // IOException.
            throw new IOException(e);
        }
    }
}
