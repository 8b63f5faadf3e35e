package io.trtc.tuikit.chat.demo.xltx;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import xltx.backend.BackendServer;

/** Starts the backend stand-in on 127.0.0.1 and points BusinessApi at it through its setting. */
abstract class BackendTest {
    static BackendServer server;
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    BusinessApi api;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new BackendServer(0, log::add);
        server.addInviteCode("START1");
        System.setProperty(BusinessApi.SETTING, server.origin());
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
        System.clearProperty(BusinessApi.SETTING);
    }

    @Before
    public void createApi() {
        api = new BusinessApi(RuntimeEnvironment.getApplication());
    }

    BusinessApi.Session member(String phone, String name) throws IOException {
        return api.register(phone, "secret1", name, "START1", "");
    }

    static Uri png(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0});
        return Uri.fromFile(file);
    }

    static BusinessApi.Failure failure(Call call) throws Exception {
        try {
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
