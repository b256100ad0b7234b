/*
 * Exercises DownLoadPatch.downloadFileT against a local HTTP server that serves one complete
 * 16-byte file and one response that announces 1000 bytes but ends after 10. Each test waits on
 * the listener's latch, which the first of onFinish, onFailure or fileExit releases, then checks
 * the fields those callbacks set and what remains on disk in the patch folder. Together the tests
 * show that the download is written to a name ending in .tmp, that a cut-off transfer ends in
 * onFailure with that file gone, and that an existing .tmp file is fetched again from the start
 * rather than reported as done.
 */
package com.net.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownLoadPatchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private DownLoadPatch patch;

    @Before
    public void start() throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which the base URL
        // below reads back once the server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/p/full.bin", ex -> {
            byte[] body = "0123456789abcdef".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/p/cut.bin", ex -> {
            // announces 1000 bytes, sends 10 and drops the connection
            ex.sendResponseHeaders(200, 1000);
            OutputStream os = ex.getResponseBody();
            os.write("0123456789".getBytes());
            // Flushing before close sends the 10 bytes, so the client receives a body that is
            // short of the declared length rather than no body at all.
            os.flush();
            ex.close();
        });
        server.start();
        // The base ends in a slash, so the path p/cut.bin given to downloadFileT reaches the
        // /p/cut.bin context.
        patch = new DownLoadPatch("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Listener that records how a download ended; each terminal callback counts the one-count
     * latch down, so await returns after the first of them.
     */
    static class Outcome implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        String finished;
        boolean failed;

        public void onStart() {
        }

        public void onProgress(long progress, long total) {
        }

        public void onFinish(String localPath) {
            finished = localPath;
            done.countDown();
        }

        public void onFailure() {
            failed = true;
            done.countDown();
        }

        public void fileExit() {
            done.countDown();
        }
    }

    @Test
    public void interruptedDownloadFailsAndLeavesNoPartFile() throws Exception {
        File dir = new File(tmp.getRoot(), "patch");
        Outcome o = new Outcome();
        patch.downloadFileT("p/cut.bin", dir.getPath(), o);
        // The 20-second bound makes a listener that is never called fail the test instead of
        // hanging it.
        assertTrue(o.done.await(20, TimeUnit.SECONDS));
        assertTrue(o.failed);
        assertEquals(null, o.finished);
        // After failure is reported, the partial cut.bin.tmp must not be left behind.
        assertFalse(new File(dir, "cut.bin.tmp").exists());
    }

    @Test
    public void leftoverPartFileIsFetchedAgainNotReportedAsFinished() throws Exception {
        File dir = tmp.newFolder("patch");
        File part = new File(dir, "full.bin.tmp");
        // Four bytes of an earlier partial download, under the name downloadFileT writes to.
        Files.write(part.toPath(), "0123".getBytes());
        Outcome o = new Outcome();
        patch.downloadFileT("p/full.bin", dir.getPath(), o);
        assertTrue(o.done.await(20, TimeUnit.SECONDS));
        // The listener gets the .tmp path itself, and its content is exactly the 16-byte body, not
        // the four old bytes with more appended, so the download restarted.
        assertEquals(part.getAbsolutePath(), o.finished);
        assertEquals("0123456789abcdef", new String(Files.readAllBytes(part.toPath())));
    }
}
