/*
 * Drives Http_CA against a local HTTP server whose reply depends on the path: /log/common/sdkreg
 * echoes the posted body inside a JSON reply, /page.xml and /page.txt return fixed text, and every
 * other path answers 500. The tests show that tryHttpRequestList goes on past a failing URL to the
 * next, appending the log key as a path segment, and that paseXml2 returns the fetched text only
 * when it parses as XML.
 */
package com.zenravio.sdk.caui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Http_CATest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            String reply;
            int code = 200;
            if (path.equals("/log/common/sdkreg")) {
                // Echoing the body lets the test check that the form string arrived unchanged.
                reply = "{\"ret\":\"0\",\"got\":\"" + new String(in, StandardCharsets.UTF_8) + "\"}";
            } else if (path.equals("/page.xml")) {
                reply = "<page><a>1</a></page>";
            } else if (path.equals("/page.txt")) {
                // The stray '<' keeps this body from parsing as XML.
                reply = "not < xml";
            } else {
                code = 500;
                reply = "down";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postGoesToTheFirstWorkingUrlWithTheLogKey() {
        // The first URL answers 500, so the reply comes from the second, posted to
        // base/log/common/sdkreg.
        String reply = Http_CA.tryHttpRequestList(new String[]{base + "/down", base + "/log/common"}, "sdkreg", "a=1&b=2", 5000);
        assertEquals("{\"ret\":\"0\",\"got\":\"a=1&b=2\"}", reply);
        // With an empty key neither URL reaches /log/common/sdkreg, both answer 500, and the
        // result is null.
        assertNull(Http_CA.tryHttpRequestList(new String[]{base + "/down", base + "/log/common"}, "", "a=1", 5000));
    }

    @Test
    public void paseXmlGivesTheDocumentOnlyWhenItIsXml() {
        assertEquals("<page><a>1</a></page>", Http_CA.paseXml2(base + "/page.xml"));
        // The text is fetched but is not XML, so null is returned.
        assertNull(Http_CA.paseXml2(base + "/page.txt"));
    }
}
