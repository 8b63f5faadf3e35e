/*
 * Calls BusinessApi directly against the local BackendServer. It covers registration with and
 * without an SMS code and with invite codes, sign-in, token refresh and the stored session. It
 * also covers member search, profile and avatar edits, update checks, and requests to the primary
 * endpoint staying on the loopback address. Server switches such as sms and updates are set per
 * test and then reset, so later tests see the defaults.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// JDK TLS for the stand-in: Conscrypt as first provider cannot set up the JDK's TLS groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BusinessApiTest extends BackendTest {
    @Test
    public void registersWithAndWithoutSmsCode() throws Exception {
        // The SMS switch starts off, so registering without a code works.
        assertFalse(api.get(null, "/api/v1/auth/sms-config").getBoolean("enabled"));
        // User IDs begin with "u".
        assertEquals("u", member("13900000001", "甲").userId.substring(0, 1));

        server.sms = true;
        try {
            // With SMS on, an empty code is refused with this message.
            assertEquals("请输入短信验证码", failure(() -> api.register("13900000002", "secret1", "乙", "START1", "")).getMessage());
            api.sendRegistrationCode("13900000002");
            // The server logs the code, and the last word after the final space is the code
            // itself.
            String line = log.get(log.size() - 1);
            String code = line.substring(line.lastIndexOf(' ') + 1);
            // A wrong code gives HTTP 400.
            assertEquals(400, failure(() -> api.register("13900000002", "secret1", "乙", "START1", "000000")).status);
            BusinessApi.Session session = api.register("13900000002", "secret1", "乙", "START1", code);
            assertEquals("乙", session.displayName);
        } finally {
            // Reset in finally, so a failing assertion does not leave SMS on for the class's other
            // tests.
            server.sms = false;
        }
        // An unknown invite code is refused even with SMS off.
        assertEquals("邀请码无效", failure(() -> api.register("13900000003", "secret1", "丙", "NOPE", "")).getMessage());
    }

    @Test
    public void signsInRefreshesAndStoresTheSession() throws Exception {
        BusinessApi.Session first = member("13900000011", "丁");
        assertEquals("手机号或密码错误", failure(() -> api.signIn("13900000011", "wrong1")).getMessage());
        BusinessApi.Session signed = api.signIn("13900000011", "secret1");
        assertEquals(first.userId, signed.userId);
        // A fresh sign-in carries an IM signature that needs no refresh.
        assertFalse(signed.needsImRefresh());

        BusinessApi.Session refreshed = api.refreshSession(signed);
        assertNotEquals(signed.token, refreshed.token);
        // Once refreshed, the old session is rejected as a member session.
        assertTrue(failure(() -> api.refreshSession(signed)).rejectsMemberSession());

        api.saveSession(refreshed);
        assertEquals(refreshed.userSig, api.loadSession().userSig);
        api.clearSession();
        // After clearSession nothing is stored, so loadSession returns null.
        assertNull(api.loadSession());
    }

    @Test
    public void searchesMembersAndEditsTheProfile() throws Exception {
        BusinessApi.Session me = member("13900000021", "戊");
        member("13900000022", "星星");
        JSONArray byPhone = api.get(me, "/api/v1/members/search?q=13900000022").getJSONArray("items");
        assertEquals("星星", byPhone.getJSONObject(0).getString("displayName"));
        // The search term is URL-encoded, and exactly one member matches it.
        assertEquals(1, api.get(me, "/api/v1/members/search?q=" + android.net.Uri.encode("星")).getJSONArray("items").length());

        api.patch(me, "/api/v1/me", new JSONObject().put("displayName", "新名字"));
        // multipart uploads the PNG under the field "file" and returns the new face URL.
        String face = api.multipart(me, "/api/v1/me/avatar", Collections.emptyMap(), "file",
                Collections.singletonList(png("face.png"))).getString("faceUrl");
        JSONObject member = api.get(me, "/api/v1/me").getJSONObject("member");
        assertEquals("新名字", member.getString("displayName"));
        assertEquals(face, member.getString("faceUrl"));
        // The face URL is served by the local server over HTTPS.
        assertTrue(face.startsWith("https://127.0.0.1:"));
        // An empty display name is refused with 400.
        assertEquals(400, failure(() -> api.patch(me, "/api/v1/me", new JSONObject().put("displayName", ""))).status);

        String code = api.get(me, "/api/v1/me/invite").getString("inviteCode");
        // A member's own invite code is accepted for a new registration.
        assertEquals("13900000023", api.register("13900000023", "secret1", "己", code, "").phone);
    }

    @Test
    public void checksForUpdatesFromTheDataFile() throws Exception {
        JSONObject none = api.fetchAndroidUpdate("com.xinliantianxia.app");
        assertEquals(0, none.getInt("code"));
        // With no data file, the answer has code 0 and an empty data object.
        assertEquals(0, none.getJSONObject("data").length());

        File data = File.createTempFile("updates", ".json");
        Files.write(data.toPath(), "{\"com.xinliantianxia.app\":{\"versionCode\":7,\"versionName\":\"1.7\"}}".getBytes());
        server.updates = data;
        // The data file, keyed by package name, gives versionCode 7.
        assertEquals(7, api.fetchAndroidUpdate("com.xinliantianxia.app").getJSONObject("data").getInt("versionCode"));
        server.updates = null;
    }

    @Test
    public void reachesNothingButTheStandIn() {
        assertTrue(failureOf(() -> api.read(EndpointRoutes.PRIMARY, 1000)).getMessage().contains("127.0.0.1"));
    }

    /**
     * Unlike failure, this catches any Exception.
     */
    private static Exception failureOf(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no failure");
    }
}
