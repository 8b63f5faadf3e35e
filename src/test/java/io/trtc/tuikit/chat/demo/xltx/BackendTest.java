/*
 * Starts one BackendServer per test class and routes the JVM's TLS trust to the trust store it
 * writes. It then points BusinessApi at the server through the BusinessApi.SETTING system
 * property, and all of this is undone after the class. Each test gets a fresh BusinessApi on the
 * Robolectric application, while the server and its log stay shared across the class's tests.
 * Helpers register members with the invite code added at start, write small PNGs and capture
 * expected failures.
 */
package io.trtc.tuikit.chat.demo.xltx;

import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import xltx.backend.BackendServer;

/**
 * Starts the backend stand-in on 127.0.0.1, makes the certificate it writes the JVM's default trust
 * (as a device with it installed) and points BusinessApi at it through its setting.
 */
abstract class BackendTest {
    static BackendServer server;
    /**
     * Lines the server reports; synchronized so the server can add lines while a test reads them.
     */
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    BusinessApi api;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new BackendServer(0, log::add);
        // Every member registers with this code, through member.
        server.addInviteCode("START1");
        // Set before any HTTPS request, since the default trust settings are read on first use.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", server.trustPassword);
        // Set last, once the server's origin is known.
        System.setProperty(BusinessApi.SETTING, server.origin());
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
        // Cleared so that later test classes do not reach a stopped server.
        System.clearProperty(BusinessApi.SETTING);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Before
    public void createApi() {
        api = new BusinessApi(RuntimeEnvironment.getApplication());
    }

    BusinessApi.Session member(String phone, String name) throws IOException {
        // Every member gets the password secret1 and an empty SMS code, which the server accepts
        // only while its SMS switch is off.
        return api.register(phone, "secret1", name, "START1", "");
    }

    static Uri png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Writes a 1×1 RGB image as PNG into the app's cache directory.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    static BusinessApi.Failure failure(Call call) throws Exception {
        try {
            // Only BusinessApi.Failure is caught. Any other exception goes to the test, and no
            // exception at all ends in an AssertionError.
            call.run();
        } catch (BusinessApi.Failure failure) {
            return failure;
        }
        throw new AssertionError("no failure");
    }

    interface Call {
        void run() throws Exception;
    }
}
