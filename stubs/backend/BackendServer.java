// Backend stand-in: an in-memory HTTPS server on 127.0.0.1 for the app's business API (members, wallet, red packets, moments, group cards, updates).
package xltx.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves /api/v1 plus /health, /cos.txt (its own origin, for the app's bootstrap read), /files/*
 * (uploaded images), /updates/* (the files beside the --updates data file, such as a release's
 * package) and /admin/* (credits, invite codes, groups, withdrawal settlement; header X-Admin-Key).
 * TLS uses a self-signed certificate for 127.0.0.1 made by keytool at start; trustStore holds that
 * certificate alone (PKCS12, password trustPassword) for the hosts that are to trust it. Every
 * reply is {"code":0,"data":{...}} or {"code":status,"message":text} with that HTTP status.
 */
public final class BackendServer {
    public static final int SDK_APP_ID = 20000001;
    private static final long DAY = 86_400;
    private static final Pattern PHONE = Pattern.compile("1[0-9]{10}");
    private static final Pattern UUID = Pattern.compile("[0-9a-fA-F-]{36}");

    public volatile boolean sms;
    public volatile long packetTtlSeconds = DAY;
    public volatile File updates;
    public final String adminKey;
    public final File trustStore;
    public final String trustPassword;

    private final Consumer<String> log;
    private final HttpsServer server;
    private final ExecutorService workers = Executors.newFixedThreadPool(4);
    private final File files;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private long nextId = 1;

    private final Map<String, Member> byPhone = new HashMap<>();
    private final Map<String, Member> byUser = new HashMap<>();
    private final Map<String, String> inviteCodes = new HashMap<>();
    /** Credits named on the command line, booked when a member registers with that phone. */
    private final Map<String, Long> pendingCredits = new HashMap<>();
    private final Map<String, long[]> smsCodes = new HashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final List<JSONObject> ledger = new ArrayList<>();
    private final List<JSONObject> withdrawals = new ArrayList<>();
    private final Map<String, Packet> packets = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, String[]> invites = new HashMap<>();
    private final List<Object[]> applications = new ArrayList<>();

    static final class Member {
        String userId, regId, phone, displayName, salt, hash, inviteCode, invitedBy;
        String faceUrl = "", cover = "";
        long available, frozen;
    }

    static final class Packet {
        String id, requestId, senderId, chatType, targetId, mode, greeting;
        long total, createdAt;
        int count;
        boolean refunded;
        final List<Long> shares = new ArrayList<>();
        final Map<String, Long> claims = new LinkedHashMap<>();
    }

    static final class Post {
        long id, createdAt;
        String authorId, text;
        final List<String> images = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        final List<String[]> comments = new ArrayList<>();
    }

    static final class Group {
        String id, name, avatar = "", owner;
        boolean approval;
        final Set<String> members = new HashSet<>();
    }

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        for (int i = 0; i + 1 < args.length; i += 2) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        BackendServer backend = new BackendServer(port, System.out::println);
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--sms": backend.sms = Boolean.parseBoolean(value); break;
                case "--invite": backend.addInviteCode(value); break;
                case "--updates": backend.updates = new File(value); break;
                case "--packet-ttl": backend.packetTtlSeconds = Long.parseLong(value); break;
                case "--credit": {
                    String[] parts = value.split(":");
                    backend.pendingCredits.merge(parts[0], Long.parseLong(parts[1]), Long::sum);
                    break;
                }
                default: break;
            }
        }
        backend.log.accept("backend stand-in at " + backend.origin() + " (admin key " + backend.adminKey + ")");
        backend.log.accept("its certificate, to trust: " + backend.trustStore + " (PKCS12, password " + backend.trustPassword + ")");
        // Console: "credit PHONE CENTS", "settle REQUEST_ID processing|paid|reject [NOTE]",
        // "group GROUP_ID NAME OWNER_USER_ID true|false", "invite CODE".
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "credit": backend.credit(w[1], Long.parseLong(w[2])); break;
                    case "settle": backend.settleWithdrawal(w[1], w[2], w.length > 3 ? w[3] : ""); break;
                    case "group": backend.setGroup(w[1], w[2], "", w[3], Boolean.parseBoolean(w[4])); break;
                    case "invite": backend.addInviteCode(w[1]); break;
                    default: if (!w[0].isEmpty()) backend.log.accept("unknown command"); continue;
                }
                backend.log.accept("ok");
            } catch (RuntimeException e) {
                backend.log.accept("failed: " + e.getMessage());
            }
        }
    }

    public BackendServer(int port, Consumer<String> log) throws Exception {
        this.log = log;
        random.nextBytes(secret);
        adminKey = hex(bytes(12));
        files = Files.createTempDirectory("xltx-backend").toFile();
        trustStore = new File(files, "tls-trust.p12");
        trustPassword = hex(bytes(12));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", this::handle);
        server.setExecutor(workers);
        server.start();
    }

    public String origin() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    /**
     * A self-signed certificate for 127.0.0.1, made by the JDK's keytool in a fresh keystore; the
     * certificate alone is written to trustStore.
     */
    private SSLContext tls() throws Exception {
        File store = new File(files, "tls.p12");
        String pass = hex(bytes(12));
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("backend", keys.getCertificate("backend"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, trustPassword.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, pass.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    // ---- admin calls (also used by main and by tests) ----

    public synchronized void addInviteCode(String code) {
        inviteCodes.putIfAbsent(code.toUpperCase(Locale.ROOT), "");
    }

    /** The only way money enters a wallet: a manual credit, written to the ledger. */
    public synchronized void credit(String phone, long cents) {
        Member member = byPhone.get(phone);
        if (member == null) throw new Fail(404, "用户不存在");
        if (cents <= 0) throw new Fail(400, "金额无效");
        move(member, "manual_credit", cents, 0);
        log.accept("credit " + phone + " " + cents);
    }

    public synchronized void setGroup(String groupID, String name, String avatar, String owner, boolean approval) {
        Group group = group(groupID, owner);
        group.name = name;
        group.avatar = avatar == null ? "" : avatar;
        group.approval = approval;
    }

    /** action: processing, paid or reject. */
    public synchronized void settleWithdrawal(String requestId, String action, String note) {
        JSONObject item = null;
        for (JSONObject w : withdrawals) if (w.optString("requestId").equals(requestId)) item = w;
        if (item == null) throw new Fail(404, "提现申请不存在");
        String status = item.optString("status");
        if (status.equals("paid") || status.equals("rejected")) throw new Fail(409, "提现申请已处理");
        Member member = byUser.get(item.optString("userId"));
        long amount = item.optLong("amountCents");
        switch (action) {
            case "processing": break;
            case "paid": move(member, "withdraw_paid", 0, -amount); break;
            case "reject": move(member, "withdraw_rejected", amount, -amount); action = "rejected"; break;
            default: throw new Fail(400, "操作无效");
        }
        put(item, "status", action);
        put(item, "note", note == null ? "" : note);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                File file = new File(files, path.substring(7).replaceAll("[^A-Za-z0-9.]", ""));
                if (!file.isFile() || file.getName().startsWith("tls")) throw new Fail(404, "文件不存在");
                out = Files.readAllBytes(file.toPath());
                type = imageType(out);
            } else if (path.startsWith("/updates/") && updates != null) {
                File file = new File(updates.getParentFile(), path.substring(9).replaceAll("[^A-Za-z0-9.]", ""));
                if (!file.isFile()) throw new Fail(404, "文件不存在");
                out = Files.readAllBytes(file.toPath());
                type = "application/vnd.android.package-archive";
            } else if (path.equals("/cos.txt")) {
                out = (origin() + "\n").getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                JSONObject data;
                synchronized (this) {
                    expirePackets();
                    data = route(exchange, path);
                }
                out = new JSONObject().put("code", 0).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            out = error(status, fail.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            out = error(400, "请求格式无效");
        } catch (Exception e) {
            status = 500;
            out = error(500, "服务器错误");
            log.accept("error " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private static byte[] error(int status, String message) {
        return ("{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject route(HttpExchange exchange, String path) throws Exception {
        String verb = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = read(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, List<byte[]>> parts = contentType.startsWith("multipart/form-data") ? multipart(raw, contentType) : null;
        JSONObject body = parts != null || raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String call = verb + " " + path;
        if (call.equals("GET /health")) return new JSONObject().put("ok", true);
        if (path.startsWith("/admin/")) return admin(exchange, call, body);
        if (!path.startsWith("/api/v1/")) throw new Fail(404, "接口不存在");
        String apiPath = path.substring(7);
        switch (call.replace("/api/v1", "")) {
            case "GET /auth/sms-config": return new JSONObject().put("enabled", sms);
            case "POST /auth/sms-code": return smsCode(body.optString("phone").trim());
            case "POST /auth/register": return register(body);
            case "POST /auth/login": return login(body);
            case "GET /app/android-update": return update(query.getOrDefault("packageName", ""));
            default: break;
        }
        Member me = authorize(exchange);
        if (call.equals("POST /api/v1/auth/refresh")) {
            sessions.remove(exchange.getRequestHeaders().getFirst("Authorization").substring(7));
            return session(me);
        }
        Matcher m;
        switch (call.replace("/api/v1", "")) {
            case "GET /members/search": return search(me, query.getOrDefault("q", "").trim());
            case "GET /me": return new JSONObject().put("member", member(me));
            case "PATCH /me": return rename(me, body.optString("displayName").trim());
            case "POST /me/avatar": me.faceUrl = store(one(parts, "file")); return new JSONObject().put("faceUrl", me.faceUrl);
            case "GET /me/invite": return new JSONObject().put("inviteCode", me.inviteCode);
            case "GET /wallet": return new JSONObject().put("availableCents", me.available).put("frozenCents", me.frozen);
            case "GET /wallet/transactions": return page(ledger, me, query.get("before"), null);
            case "GET /wallet/withdrawals": return page(withdrawals, me, query.get("before"), query.get("requestId"));
            case "POST /wallet/withdrawals": return withdraw(me, body);
            case "POST /red-packets": return createPacket(me, body);
            case "POST /moments/feed": return feed(me, ids(body.optJSONArray("friendIds")));
            case "POST /moments": return publish(me, parts);
            case "POST /moments/cover": me.cover = store(one(parts, "file")); return new JSONObject().put("cover", me.cover);
            case "POST /group-invites": return createInvite(me, body.optString("groupID").trim());
            case "GET /group-invites-approvals": return approvals(me, query.getOrDefault("groupID", ""));
            default: break;
        }
        if ((m = match("(GET|POST) /red-packets/([0-9a-f]{32})(/claim)?", call, apiPath)) != null) {
            Packet packet = packets.get(m.group(2));
            if (packet == null) throw new Fail(404, "红包不存在");
            if (m.group(3) != null) claim(me, packet);
            else if (m.group(1).equals("POST")) throw new Fail(404, "接口不存在");
            return packet(me, packet);
        }
        if ((m = match("(POST|DELETE) /moments/([0-9]+)(/like|/comments)?", call, apiPath)) != null) {
            Set<String> friends = new HashSet<>(Arrays.asList(query.getOrDefault("friendIds", "").split(",")));
            return moment(me, Long.parseLong(m.group(2)), m.group(1) + (m.group(3) == null ? "" : m.group(3)), friends, body);
        }
        if ((m = match("(GET|POST) /group-invites/([A-Za-z0-9_-]{1,160})(/join)?", call, apiPath)) != null) {
            String[] invite = invites.get(m.group(2));
            if (invite == null) throw new Fail(404, "群名片不存在或已失效");
            if (m.group(3) != null) return join(me, invite);
            if (m.group(1).equals("POST")) throw new Fail(404, "接口不存在");
            return card(me, invite, null);
        }
        if ((m = match("POST /group-invites-approvals/([0-9]+)", call, apiPath)) != null) {
            return review(me, Long.parseLong(m.group(1)), body.optString("action"));
        }
        throw new Fail(404, "接口不存在");
    }

    private static Matcher match(String regex, String call, String path) {
        Matcher m = Pattern.compile(regex).matcher(call.substring(0, call.indexOf(' ') + 1) + path);
        return m.matches() ? m : null;
    }

    private JSONObject admin(HttpExchange exchange, String call, JSONObject body) {
        if (!adminKey.equals(exchange.getRequestHeaders().getFirst("X-Admin-Key"))) throw new Fail(403, "无权操作");
        switch (call) {
            case "POST /admin/credit": credit(body.optString("phone"), body.optLong("amountCents")); break;
            case "POST /admin/invite-codes": addInviteCode(body.optString("code")); break;
            case "POST /admin/groups": setGroup(body.optString("groupID"), body.optString("groupName"),
                    body.optString("groupAvatar"), body.optString("ownerId"), body.optBoolean("approval")); break;
            case "POST /admin/withdrawals": settleWithdrawal(body.optString("requestId"), body.optString("action"), body.optString("note")); break;
            default: throw new Fail(404, "接口不存在");
        }
        return new JSONObject();
    }

    // ---- members and sessions ----

    private JSONObject smsCode(String phone) throws JSONException {
        if (!sms) throw new Fail(400, "短信验证未开启");
        if (!PHONE.matcher(phone).matches()) throw new Fail(400, "手机号格式不正确");
        if (byPhone.containsKey(phone)) throw new Fail(409, "该手机号已注册");
        long now = now();
        long[] last = smsCodes.get(phone);
        if (last != null && now - last[1] < 60) throw new Fail(429, "发送太频繁，请稍后再试");
        long code = 100_000 + random.nextInt(900_000);
        smsCodes.put(phone, new long[] {code, now});
        log.accept("SMS to " + phone + ": registration code " + code);
        return new JSONObject().put("expiresIn", 300);
    }

    private JSONObject register(JSONObject body) throws Exception {
        String phone = body.optString("phone").trim();
        String password = body.optString("password");
        String nickname = body.optString("nickname").trim();
        String invite = body.optString("inviteCode").trim().toUpperCase(Locale.ROOT);
        if (!PHONE.matcher(phone).matches()) throw new Fail(400, "手机号格式不正确");
        if (password.length() < 6) throw new Fail(400, "密码至少6位");
        checkName(nickname);
        if (!inviteCodes.containsKey(invite)) throw new Fail(400, "邀请码无效");
        if (byPhone.containsKey(phone)) throw new Fail(409, "该手机号已注册");
        if (sms) {
            long[] sent = smsCodes.get(phone);
            String code = body.optString("smsCode").trim();
            if (code.isEmpty()) throw new Fail(400, "请输入短信验证码");
            if (sent == null || now() - sent[1] > 300 || !code.equals(String.valueOf(sent[0]))) {
                throw new Fail(400, "短信验证码错误或已过期");
            }
            smsCodes.remove(phone);
        }
        Member member = new Member();
        member.regId = String.valueOf(10_000_000 + byUser.size() + 1);
        member.userId = "u" + member.regId;
        member.phone = phone;
        member.displayName = nickname;
        member.salt = hex(bytes(16));
        member.hash = hash(password, member.salt);
        member.invitedBy = inviteCodes.get(invite);
        do member.inviteCode = hex(bytes(3)).toUpperCase(Locale.ROOT); while (inviteCodes.containsKey(member.inviteCode));
        inviteCodes.put(member.inviteCode, member.userId);
        byPhone.put(phone, member);
        byUser.put(member.userId, member);
        Long credit = pendingCredits.remove(phone);
        if (credit != null) move(member, "manual_credit", credit, 0);
        importIm(member);
        return session(member);
    }

    private JSONObject login(JSONObject body) throws Exception {
        Member member = byPhone.get(body.optString("phone").trim());
        if (member == null || !member.hash.equals(hash(body.optString("password"), member.salt))) {
            throw new Fail(400, "手机号或密码错误");
        }
        return session(member);
    }

    private Member authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] session = header == null || !header.startsWith("Bearer ") ? null : sessions.get(header.substring(7));
        if (session == null || (long) session[1] < now()) throw new Fail(401, "登录已失效，请重新登录");
        return byUser.get((String) session[0]);
    }

    /** A new token (30 days) and IM credentials: userSig = userId:expiry:HMAC-SHA256(sdkAppId:userId:expiry). */
    private JSONObject session(Member member) throws Exception {
        String token = hex(bytes(24));
        long now = now();
        sessions.put(token, new Object[] {member.userId, now + 30 * DAY});
        long sigExpires = now + 7 * DAY;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String signed = SDK_APP_ID + ":" + member.userId + ":" + sigExpires;
        // This userSig is plain text: userId, expiry and a hex HMAC-SHA256 over
        // sdkAppId:userId:expiry, keyed with a secret drawn fresh at each start. Tencent Cloud
        // IM's UserSig is instead a zlib-compressed, base64-encoded signed JSON.
        String userSig = member.userId + ":" + sigExpires + ":" + hex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return member(member).put("token", token).put("expiresAt", now + 30 * DAY)
                .put("sdkAppId", SDK_APP_ID).put("userSig", userSig).put("userSigExpiresAt", sigExpires);
    }

    private static JSONObject member(Member m) throws JSONException {
        return new JSONObject().put("userId", m.userId).put("regId", m.regId).put("displayName", m.displayName)
                .put("phone", m.phone).put("faceUrl", m.faceUrl);
    }

    private JSONObject search(Member me, String q) throws JSONException {
        if (q.isEmpty()) throw new Fail(400, "请输入手机号或昵称");
        JSONArray items = new JSONArray();
        for (Member m : byUser.values()) {
            if (items.length() < 20 && (m.phone.equals(q) || m.displayName.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))) {
                items.put(new JSONObject().put("imUserId", m.userId).put("regId", m.regId)
                        .put("displayName", m.displayName).put("phone", m.phone.substring(0, 3) + "****" + m.phone.substring(7)));
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject rename(Member me, String name) throws JSONException {
        checkName(name);
        me.displayName = name;
        importIm(me);
        return new JSONObject().put("member", member(me));
    }

    /** Imports the member's IM account with its nickname into the IM stand-in when one runs in this process. */
    private static void importIm(Member m) {
        toImStandIn("V2TIMManager", "importAccountForBackend", m.userId, m.displayName);
    }

    /**
     * Calls a static (String, String) method on the IM stand-in's manager class, as a real backend
     * imports into and reads from the IM service; gives its answer, or null with no IM stand-in.
     */
    private static Object toImStandIn(String manager, String method, String first, String second) {
        try {
            return Class.forName("com.tencent.imsdk.v2." + manager).getMethod(method, String.class, String.class).invoke(null, first, second);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Run on its own (java BackendServer.java), there is no IM stand-in to reach.
            return null;
        }
    }

    private static void checkName(String name) {
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 20) throw new Fail(400, "昵称需为1到20个字");
    }

    // ---- wallet ----

    private void move(Member member, String kind, long amount, long frozenDelta) {
        member.available += amount;
        member.frozen += frozenDelta;
        JSONObject entry = new JSONObject();
        put(entry, "id", nextId++);
        put(entry, "userId", member.userId);
        put(entry, "kind", kind);
        put(entry, "amountCents", amount);
        put(entry, "frozenDeltaCents", frozenDelta);
        put(entry, "createdAt", now());
        ledger.add(entry);
    }

    /** Newest first, 20 a page; nextBefore is the last id on a full page, "" at the end. */
    private static JSONObject page(List<JSONObject> all, Member me, String before, String requestId) throws JSONException {
        long cursor = before == null || before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before);
        JSONArray items = new JSONArray();
        String next = "";
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject item = all.get(i);
            if (!item.optString("userId").equals(me.userId) || item.optLong("id") >= cursor) continue;
            if (requestId != null && !requestId.equals(item.optString("requestId"))) continue;
            if (items.length() == 20) {
                next = String.valueOf(items.getJSONObject(19).getLong("id"));
                break;
            }
            items.put(item);
        }
        return new JSONObject().put("items", items).put("nextBefore", next);
    }

    private JSONObject withdraw(Member me, JSONObject body) throws JSONException {
        String requestId = body.optString("requestId");
        if (!UUID.matcher(requestId).matches()) throw new Fail(400, "请求编号无效");
        for (JSONObject w : withdrawals) {
            if (w.optString("userId").equals(me.userId) && w.optString("requestId").equals(requestId)) return w;
        }
        long amount = body.optLong("amountCents");
        String channel = body.optString("channel");
        if (amount <= 0) throw new Fail(400, "提现金额无效");
        if (!channel.equals("bank") && !channel.equals("alipay")) throw new Fail(400, "收款方式无效");
        if (body.optString("name").trim().isEmpty() || body.optString("account").trim().isEmpty()
                || (channel.equals("bank") && body.optString("bankName").trim().isEmpty())) {
            throw new Fail(400, "请填写完整收款资料");
        }
        if (me.available < amount) throw new Fail(400, "余额不足");
        move(me, "withdraw_hold", -amount, amount);
        JSONObject item = new JSONObject().put("id", nextId++).put("userId", me.userId).put("requestId", requestId)
                .put("status", "pending").put("amountCents", amount).put("channel", channel)
                .put("name", body.optString("name").trim()).put("account", body.optString("account").trim())
                .put("bankName", body.optString("bankName").trim()).put("createdAt", now()).put("note", "");
        withdrawals.add(item);
        log.accept("withdrawal " + requestId + " " + amount + " by " + me.phone);
        return item;
    }

    // ---- red packets ----

    private JSONObject createPacket(Member me, JSONObject body) throws JSONException {
        String requestId = body.optString("requestId");
        if (!UUID.matcher(requestId).matches()) throw new Fail(400, "请求编号无效");
        for (Packet packet : packets.values()) {
            if (packet.senderId.equals(me.userId) && packet.requestId.equals(requestId)) return packet(me, packet);
        }
        String chatType = body.optString("chatType");
        String target = body.optString("targetId").trim();
        String mode = body.optString("mode");
        long total = body.optLong("totalCents");
        int count = body.optInt("count");
        String greeting = body.optString("greeting").trim();
        if (!chatType.equals("c2c") && !chatType.equals("group")) throw new Fail(400, "会话类型无效");
        if (!mode.equals("random") && !mode.equals("fixed")) throw new Fail(400, "红包类型无效");
        if (chatType.equals("c2c") && (!byUser.containsKey(target) || target.equals(me.userId))) throw new Fail(404, "收款人不存在");
        if (target.isEmpty() || count < 1 || (chatType.equals("c2c") && count != 1) || total < count
                || (mode.equals("fixed") && total % count != 0)) {
            throw new Fail(400, "红包金额或个数无效");
        }
        if (greeting.codePointCount(0, greeting.length()) > 60) throw new Fail(400, "祝福语最多60个字");
        if (me.available < total) throw new Fail(400, "余额不足");
        Packet packet = new Packet();
        packet.id = hex(bytes(16));
        packet.requestId = requestId;
        packet.senderId = me.userId;
        packet.chatType = chatType;
        packet.targetId = target;
        packet.mode = mode;
        packet.total = total;
        packet.count = count;
        packet.greeting = greeting.isEmpty() ? "恭喜发财" : greeting;
        packet.createdAt = now();
        long left = total;
        for (int i = count; i > 1; i--) {
            // Random shares are 1 cent to twice the mean of what is left, and leave 1 cent for each later share.
            long share = mode.equals("fixed") ? total / count
                    : 1 + (long) (random.nextDouble() * Math.max(0, Math.min(left - (i - 1), 2 * left / i) - 1));
            packet.shares.add(share);
            left -= share;
        }
        packet.shares.add(left);
        move(me, "packet_send", -total, 0);
        packets.put(packet.id, packet);
        return packet(me, packet);
    }

    private void claim(Member me, Packet packet) {
        if (packet.claims.containsKey(me.userId)) return;
        if (packet.chatType.equals("c2c") && !packet.targetId.equals(me.userId)) throw new Fail(403, "这个红包不是发给你的");
        if (packet.refunded) throw new Fail(409, "红包已过期");
        if (packet.shares.isEmpty()) throw new Fail(409, "红包已领完");
        long share = packet.shares.remove(0);
        packet.claims.put(me.userId, share);
        move(me, "packet_claim", share, 0);
    }

    private JSONObject packet(Member me, Packet p) throws JSONException {
        boolean c2c = p.chatType.equals("c2c");
        if (c2c && !p.senderId.equals(me.userId) && !p.targetId.equals(me.userId)) throw new Fail(403, "无权查看此红包");
        Long mine = p.claims.get(me.userId);
        String state = mine != null ? "claimed" : p.refunded ? "expired" : p.shares.isEmpty() ? "empty"
                : c2c && p.senderId.equals(me.userId) ? "sent" : "available";
        return new JSONObject().put("packetId", p.id).put("senderId", p.senderId).put("targetId", p.targetId)
                .put("chatType", p.chatType).put("mode", p.mode).put("state", state).put("greeting", p.greeting)
                .put("myClaimCents", mine == null ? 0 : mine).put("totalCents", p.total).put("count", p.count)
                .put("remainingCount", p.shares.size()).put("expiresAt", p.createdAt + packetTtlSeconds);
    }

    /** Unclaimed money of a packet past its lifetime goes back to the sender once. */
    private void expirePackets() {
        long now = now();
        for (Packet p : packets.values()) {
            if (!p.refunded && now >= p.createdAt + packetTtlSeconds) {
                p.refunded = true;
                long left = 0;
                for (long share : p.shares) left += share;
                if (left > 0) move(byUser.get(p.senderId), "packet_refund", left, 0);
            }
        }
    }

    // ---- moments ----

    private JSONObject feed(Member me, Set<String> friends) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = posts.size() - 1; i >= 0 && items.length() < 50; i--) {
            Post post = posts.get(i);
            if (post.authorId.equals(me.userId) || friends.contains(post.authorId)) items.put(post(me, post, friends));
        }
        return new JSONObject().put("items", items).put("selfCover", me.cover);
    }

    private JSONObject publish(Member me, Map<String, List<byte[]>> parts) throws Exception {
        if (parts == null) throw new Fail(400, "请求格式无效");
        List<byte[]> texts = parts.getOrDefault("text", List.of());
        String text = texts.isEmpty() ? "" : new String(texts.get(0), StandardCharsets.UTF_8).trim();
        List<byte[]> images = parts.getOrDefault("files", List.of());
        if (text.isEmpty() && images.isEmpty()) throw new Fail(400, "请输入文字或选择图片");
        if (text.codePointCount(0, text.length()) > 500 || images.size() > 9) throw new Fail(400, "文字最多500字，图片最多9张");
        Post post = new Post();
        post.id = nextId++;
        post.authorId = me.userId;
        post.text = text;
        post.createdAt = now();
        for (byte[] image : images) post.images.add(store(image));
        posts.add(post);
        return new JSONObject().put("item", post(me, post, Set.of()));
    }

    private JSONObject moment(Member me, long id, String action, Set<String> friends, JSONObject body) throws JSONException {
        Post post = null;
        for (Post p : posts) if (p.id == id) post = p;
        if (post == null || (!post.authorId.equals(me.userId) && !friends.contains(post.authorId))) throw new Fail(404, "动态不存在");
        switch (action) {
            case "DELETE":
                if (!post.authorId.equals(me.userId)) throw new Fail(403, "只能删除自己的动态");
                posts.remove(post);
                return new JSONObject().put("deleted", true);
            case "POST/like":
                if (!post.likes.remove(me.userId)) post.likes.add(me.userId);
                return new JSONObject().put("likes", post(me, post, friends).getJSONArray("likes"));
            case "POST/comments": {
                String text = body.optString("text").trim();
                if (text.isEmpty() || text.codePointCount(0, text.length()) > 500) throw new Fail(400, "评论需为1到500字");
                String replyTo = "";
                if (body.has("replyToId")) {
                    for (String[] c : post.comments) if (c[0].equals(String.valueOf(body.optLong("replyToId")))) replyTo = name(c[1]);
                    if (replyTo.isEmpty()) throw new Fail(400, "回复的评论不存在");
                }
                String[] comment = {String.valueOf(nextId++), me.userId, text, replyTo};
                post.comments.add(comment);
                return new JSONObject().put("item", comment(comment));
            }
            default: throw new Fail(404, "接口不存在");
        }
    }

    /** Likes and comments show only those by the viewer, the author and the viewer's friends. */
    private JSONObject post(Member me, Post post, Set<String> friends) throws JSONException {
        JSONArray likes = new JSONArray();
        for (String user : post.likes) {
            if (seen(me, post, friends, user)) likes.put(new JSONObject().put("authorImUserId", user).put("authorName", name(user)));
        }
        JSONArray comments = new JSONArray();
        for (String[] c : post.comments) if (seen(me, post, friends, c[1])) comments.put(comment(c));
        return new JSONObject().put("id", post.id).put("authorImUserId", post.authorId).put("authorName", name(post.authorId))
                .put("text", post.text).put("images", new JSONArray(post.images)).put("likes", likes)
                .put("comments", comments).put("createdAt", Instant.ofEpochSecond(post.createdAt).toString());
    }

    private static boolean seen(Member me, Post post, Set<String> friends, String user) {
        return user.equals(me.userId) || user.equals(post.authorId) || friends.contains(user);
    }

    private JSONObject comment(String[] c) throws JSONException {
        return new JSONObject().put("id", Long.parseLong(c[0])).put("authorImUserId", c[1]).put("authorName", name(c[1]))
                .put("text", c[2]).put("replyToName", c[3]);
    }

    private String name(String userId) {
        Member m = byUser.get(userId);
        return m == null ? userId : m.displayName;
    }

    // ---- group invite cards ----

    private Group group(String groupID, String owner) {
        if (groupID.isEmpty()) throw new Fail(400, "群ID无效");
        Group group = groups.get(groupID);
        if (group == null) {
            group = new Group();
            group.id = groupID;
            Object name = toImStandIn("V2TIMGroupManager", "groupNameForBackend", groupID, groupID);
            group.name = name == null ? groupID : (String) name;
            group.owner = owner;
            group.members.add(owner);
            groups.put(groupID, group);
        }
        return group;
    }

    /** A group unknown here is recorded on its first card, with the sharer as owner. */
    private JSONObject createInvite(Member me, String groupID) throws JSONException {
        Group group = group(groupID, me.userId);
        if (!group.members.contains(me.userId)) throw new Fail(403, "仅群成员可分享群名片");
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24));
        String[] invite = {token, groupID, me.userId, String.valueOf(now() + 7 * DAY)};
        invites.put(token, invite);
        return card(me, invite, null).put("token", token);
    }

    private JSONObject card(Member me, String[] invite, String override) throws JSONException {
        Group group = groups.get(invite[1]);
        String state = override;
        if (state == null) {
            Object[] application = application(group.id, me.userId);
            state = group.members.contains(me.userId) ? "joined" : now() >= Long.parseLong(invite[3]) ? "expired"
                    : application != null && application[3].equals("rejected") ? "blocked"
                    : application != null ? "pending" : group.approval ? "approval_required" : "ready";
        }
        return new JSONObject().put("state", state).put("groupID", group.id).put("groupName", group.name)
                .put("groupAvatar", group.avatar).put("expiresAt", Long.parseLong(invite[3])).put("serverTime", now());
    }

    private Object[] application(String groupID, String userId) {
        for (Object[] a : applications) if (a[1].equals(groupID) && a[2].equals(userId)) return a;
        return null;
    }

    /** Open groups: the member is recorded and joins through the IM SDK; others leave a request for the owner. */
    private JSONObject join(Member me, String[] invite) throws JSONException {
        JSONObject card = card(me, invite, null);
        if (!card.getString("state").equals("approval_required") && !card.getString("state").equals("ready")) return card;
        Group group = groups.get(invite[1]);
        if (!group.approval) {
            group.members.add(me.userId);
            return card(me, invite, "join_via_sdk");
        }
        applications.add(new Object[] {nextId++, group.id, me.userId, "pending"});
        return card(me, invite, null);
    }

    private JSONObject approvals(Member me, String groupID) throws JSONException {
        Group group = groups.get(groupID);
        if (group == null || !group.owner.equals(me.userId)) throw new Fail(403, "仅群主可审核");
        JSONArray items = new JSONArray();
        for (Object[] a : applications) {
            if (a[1].equals(groupID) && a[3].equals("pending")) {
                items.put(new JSONObject().put("id", a[0]).put("userID", a[2]).put("nickname", name((String) a[2])));
            }
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject review(Member me, long id, String action) {
        for (Object[] a : applications) {
            if ((long) a[0] != id) continue;
            Group group = groups.get((String) a[1]);
            if (!group.owner.equals(me.userId)) throw new Fail(403, "仅群主可审核");
            if (!a[3].equals("pending")) throw new Fail(409, "申请已处理");
            if (!action.equals("approve") && !action.equals("reject")) throw new Fail(400, "操作无效");
            a[3] = action.equals("approve") ? "approved" : "rejected";
            if (action.equals("approve")) {
                group.members.add((String) a[2]);
                toImStandIn("V2TIMGroupManager", "importMemberForBackend", group.id, (String) a[2]);
            }
            return new JSONObject();
        }
        throw new Fail(404, "申请不存在");
    }

    // ---- updates ----

    /**
     * The data file maps a package name to its release object; no file or no entry gives {}. A
     * downloadUrl that is a path, such as /updates/NAME, is given on this origin.
     */
    private JSONObject update(String packageName) throws Exception {
        File file = updates;
        if (file == null || !file.isFile()) return new JSONObject();
        JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONObject release = all.optJSONObject(packageName);
        if (release != null && release.optString("downloadUrl").startsWith("/")) {
            release.put("downloadUrl", origin() + release.getString("downloadUrl"));
        }
        return release == null ? new JSONObject() : release;
    }

    // ---- helpers ----

    private String store(byte[] image) throws IOException {
        String type = imageType(image);
        if (!type.startsWith("image/")) throw new Fail(400, "仅支持图片文件");
        String name = hex(bytes(16)) + "." + type.substring(6);
        Files.write(new File(files, name).toPath(), image);
        return origin() + "/files/" + name;
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    private static byte[] one(Map<String, List<byte[]>> parts, String field) {
        List<byte[]> files = parts == null ? null : parts.get(field);
        if (files == null || files.size() != 1) throw new Fail(400, "请选择一张图片");
        return files.get(0);
    }

    /** multipart/form-data parts by field name, in order. */
    private static Map<String, List<byte[]>> multipart(byte[] body, String contentType) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, List<byte[]>> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) throw new Fail(400, "请求格式无效");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > 20 * 1024 * 1024) throw new Fail(413, "上传内容过大");
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Set<String> ids(JSONArray array) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) ids.add(array.optString(i));
        return ids;
    }

    private static String hash(String password, String salt) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10_000, 256);
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
