/*
 * Checks how EndpointRoutes.select picks an API origin, using a fake Network that serves config
 * text from the files map and passes probes only for origins in healthy. Each test fills those
 * maps, calls select and checks the chosen origin, the recovered config address, which origins
 * were probed or the failure message.
 */
package io.trtc.tuikit.chat.demo.xltx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class EndpointRoutesTest {
    private final Map<String, String> files = new HashMap<>();
    private final Set<String> healthy = new HashSet<>();
    private final List<String> probed = new ArrayList<>();
    private boolean restricted;
    /**
     * read throws Restricted while restricted is set and otherwise returns the mapped text, or an
     * IOException for an unknown URL; probe logs every origin it is asked about, so tests can
     * check which ones select tried.
     */
    private final EndpointRoutes.Network net = new EndpointRoutes.Network() {
        @Override public String read(String url, int timeoutMs) throws IOException {
            if (restricted) throw new EndpointRoutes.Restricted();
            String text = files.get(url);
            if (text == null) throw new IOException("404");
            return text;
        }

        @Override public void probe(String origin, int timeoutMs) throws IOException {
            probed.add(origin);
            if (!healthy.contains(origin)) throw new IOException("down");
        }
    };

    @Test
    public void picksTheFirstHealthyValidOriginAndFallsBackToTheOtherConfig() throws Exception {
        files.put(EndpointRoutes.BACKUP, "https://a.example\nhttps://b.example/path\nhttp://d.example\n"
                + "\uFEFF https://C.example:8443/ \n");
        healthy.add("https://c.example:8443");
        EndpointRoutes.Choice choice = new EndpointRoutes(net).select(null, null, null, false);
        assertEquals("https://c.example:8443", choice.origin);
        assertNull(choice.recoveredCos);
        // Only two probes: the line with a path and the plain-http line are dropped before
        // probing, and the last line loses its byte-order mark, spaces and trailing slash and is
        // lower-cased to match healthy.
        assertEquals(List.of("https://a.example", "https://c.example:8443"), probed);

        files.clear();
        files.put(EndpointRoutes.PRIMARY, "https://p.example");
        healthy.add("https://p.example");
        // With BACKUP gone and only PRIMARY present, naming BACKUP as the config in use makes
        // select read the other one.
        assertEquals("https://p.example", new EndpointRoutes(net).select(EndpointRoutes.BACKUP, null, null, false).origin);
    }

    @Test
    public void recoversTheConfigPublishedByTheCurrentOrigin() throws Exception {
        String cos = "https://bucket-0000000000.cos.ap-shanghai.myqcloud.com/1.txt";
        files.put("https://old.example/jkcos.txt", cos);
        files.put(cos, "https://new.example");
        healthy.add("https://new.example");
        // The given config URL has no file, so the origin comes from the config that the current
        // origin's jkcos.txt points to, and that address is handed back as recoveredCos.
        EndpointRoutes.Choice choice = new EndpointRoutes(net).select("https://evil.example/1.txt", "https://old.example", null, false);
        assertEquals("https://new.example", choice.origin);
        assertEquals(cos, choice.recoveredCos);
    }

    @Test
    public void usesTheBootstrapListThenTheCurrentOrigin() throws Exception {
        EndpointRoutes routes = new EndpointRoutes(net);
        files.put("https://boot.example/cos.txt", "https://api.example");
        healthy.add("https://api.example");
        // With the last flag set, the list is read from cos.txt on the passed origin.
        assertEquals("https://api.example", routes.select(null, "https://boot.example", null, true).origin);
        healthy.add("https://current.example");
        // No config is readable here, so the current origin itself is probed and kept.
        assertEquals("https://current.example", routes.select(null, "https://current.example", null, false).origin);
    }

    @Test
    public void failsWithTheReasonAndSkipsTriedOrigins() throws Exception {
        assertFailure(EndpointRoutes.COS_FAILURE, null);
        files.put(EndpointRoutes.PRIMARY, "https://down.example");
        assertFailure(EndpointRoutes.API_FAILURE, "https://down.example");
        // The origin passed as the failed one is skipped outright, so nothing is probed and the
        // API failure is reported.
        assertEquals(List.of(), probed);
        restricted = true;
        try {
            new EndpointRoutes(net).select(null, null, null, false);
            fail();
        } catch (EndpointRoutes.Restricted expected) {
            // Restricted reaches the caller.
        }
    }

    private void assertFailure(String message, String failed) {
        try {
            new EndpointRoutes(net).select(null, null, failed, false);
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
