/*
 * Stand-in for the maker's web servers the SDK reaches over HTTP, which can't be had: the tracking
 * log server (CAConstants.URL_log_*, answered {"ret":"0"}), the login QR code service
 * (CAConstants.URL_qrcode, answered {"ret":"0","url":qrUrl}) and the patch/page file server
 * (MicroOutUpdate's domain, paseXml's pages: whatever was put in files).
 * A small HTTP server on loopback that keeps every request; a file listed in cut is sent only
 * half-way before the connection is dropped, as an interrupted download.
 * Started by whoever runs the job: a test (new SdkServerStub()) or by hand
 * (java com.zenravio.sdk.stub.SdkServerStub [port [folder]], serving the folder's files by their
 * paths in it); point the sdk.ca.server setting at url().
 */
package com.zenravio.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class SdkServerStub {
    /** Requests as "path?body" (the body of a POST, the query of a GET). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Files served by path, e.g. "/patch/data/a.te". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Paths whose file is cut off half-way. */
    public final Set<String> cut = ConcurrentHashMap.newKeySet();
    public volatile String qrUrl = null;
    private final HttpServer server;

    public SdkServerStub() throws IOException {
        this(0);
    }

    public SdkServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.isEmpty() && ex.getRequestURI().getRawQuery() != null) body = ex.getRequestURI().getRawQuery();
        received.add(path + "?" + body);
        byte[] reply = files.get(path);
        if (path.startsWith("/log/")) {
            reply = "{\"ret\":\"0\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/qrcode") && qrUrl != null) {
            reply = ("{\"ret\":\"0\",\"url\":\"" + qrUrl + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        if (cut.contains(path)) {
            out.write(reply, 0, reply.length / 2);
            out.flush();
            throw new IOException("cut"); // the server drops the connection mid-file
        }
        out.write(reply);
        out.close();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SdkServerStub stub = new SdkServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) {
            Path root = Paths.get(args[1]);
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
                    stub.files.put("/" + root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        }
        System.out.println("SDK server stand-in on " + stub.url() + " serving " + stub.files.keySet());
        for (int shown = 0; ; Thread.sleep(100)) {
            while (shown < stub.received.size()) System.out.println("received: " + stub.received.get(shown++));
        }
    }
}
