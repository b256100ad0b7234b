/*
 * Stand-in for the maker's crash collector server (the host given to CrashReporterApi.init, which
 * Platform's ListenCrash takes from CAConstants.URL_listenCrash), which can't be had.
 * A small HTTP server on loopback: it keeps every request it is sent and answers
 * /cpi/crashlog with {"ret":0} and /cpi/crash (register, sdkcatch) with {"en":0}.
 * Started by whoever runs the job: a test (new CollectorStub()) or by hand
 * (java npc.sdk.crasher.stub.CollectorStub [port]); point CrashReporterApi.init's host at host().
 */
package npc.sdk.crasher.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CollectorStub {

	/** One request as received. */
	public static class Request {
		public final String path;
		public final String query;
		public final String body;

		Request(String path, String query, String body) {
			this.path = path;
			this.query = query;
			this.body = body;
		}

		/** The body as the client encodes it (URL-encoded Base64), decoded to its JSON text. */
		public String decoded() {
			String b64 = URLDecoder.decode(body, StandardCharsets.UTF_8);
			return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
		}
	}

	private final HttpServer server;
	private final List<Request> received = new ArrayList<>();

	/** Listens on a free loopback port. */
	public CollectorStub() throws IOException {
		this(0);
	}

	public CollectorStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String path = ex.getRequestURI().getPath();
		synchronized (received) {
			received.add(new Request(path, ex.getRequestURI().getQuery(), body.toString(StandardCharsets.UTF_8)));
			received.notifyAll();
		}
		byte[] reply = ("/cpi/crashlog".equals(path) ? "{\"ret\":0}" : "{\"en\":0}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The collector host to give CrashReporterApi.init, e.g. http://127.0.0.1:40123 */
	public String host() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests received so far on this path. */
	public List<Request> received(String path) {
		List<Request> out = new ArrayList<>();
		synchronized (received) {
			for (Request r : received) {
				if (r.path.equals(path)) {
					out.add(r);
				}
			}
		}
		return out;
	}

	/** Waits up to timeoutMs for the count-th request on this path; returns it, or null. */
	public Request await(String path, int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				List<Request> got = received(path);
				if (got.size() >= count) {
					return got.get(count - 1);
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				received.wait(left);
			}
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		CollectorStub stub = new CollectorStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Crash collector stand-in on " + stub.host());
		while (true) {
			Request last = stub.await("/cpi/crashlog", stub.received("/cpi/crashlog").size() + 1, Long.MAX_VALUE / 2);
			System.out.println("crashlog: " + last.decoded());
		}
	}
}
