/*
 * Runs DataTracking against a local HTTP server that answers ret 1 until serverUp is set, and
 * afterwards answers ret 0 and logs each request's path and body. The test sends a registration
 * and polls the FileRecord store in the temporary folder until the refused post appears as one
 * entry, keyed by its form body with the failed URL as value. It then lets the server accept and
 * calls checkFailedReportedData, expecting the stored post to be sent unchanged to the same path
 * and removed from the store.
 */
package com.zenravio.sdk.caui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;
import com.zenravio.sdk.moudles.CAConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTrackingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    /**
     * volatile because the test thread sets it while server handler threads read it.
     */
    private volatile boolean serverUp = false;
    /**
     * Synchronized because handler threads add to it while the test thread compares it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // ret 1 is the answer under which the post is kept for later; ret 0 lets it be removed
            // from the store.
            byte[] out = (serverUp ? "{\"ret\":\"0\"}" : "{\"ret\":\"1\"}").getBytes(StandardCharsets.UTF_8);
            if (serverUp) {
                received.add(ex.getRequestURI().getPath() + "?" + body);
            }
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // Points the common log URL list at this server; the log name, here /sdkreg, is appended
        // to it per request.
        CAConstants.URL_log_common = new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/log/common"};
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Map<String, String> pending() {
        // Reloads the record file on each call, so the map reflects what has been written to disk
        // since the last look.
        FileRecord.loadRecord(tmp.getRoot().getPath(), "tracking.bin");
        return FileRecord.readFileRecordMap();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, and returns quietly on timeout, leaving
     * the assertions after each call to report the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void refusedRegistrationIsKeptSignedAndSentAgainLater() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        DataTracking.init(activity, tmp.getRoot().getPath());
        assertTrue(DataTracking.EnableTrack);

        DataTracking.data_register(activity, "500", "10002", "dev-1", "user1");
        waitFor(() -> pending().size() == 1);
        Map<String, String> kept = pending();
        assertEquals(1, kept.size());
        String post = kept.keySet().iterator().next();
        assertEquals(CAConstants.URL_log_common[0] + "/sdkreg", kept.get(post));
        // The stored body already carries the user name and a token, so what is resent is the
        // signed form.
        assertTrue(post, post.contains("zhanghao=user1") && post.contains("&token="));

        serverUp = true;
        DataTracking.checkFailedReportedData();
        waitFor(() -> pending().isEmpty());
        assertTrue(pending().isEmpty());
        // Exactly one request was logged: the stored body, posted to the URL it first failed on.
        assertEquals(List.of("/log/common/sdkreg?" + post), received);
    }
}
