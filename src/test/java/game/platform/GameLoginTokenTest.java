package game.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The desktop login window against a login page on loopback; runs under Xvfb (xvfb-run, as the README and CI do). */
public class GameLoginTokenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Polls like the game does until the request has ended, and returns its state. */
	private static int awaitEnd() throws InterruptedException {
		while (GameLoginToken.getState() == ActionManager.ActionStatusUnkown
				|| GameLoginToken.getState() == ActionManager.ActionStatusDoing) {
			Thread.sleep(50);
		}
		return GameLoginToken.getState();
	}

	/** Child JVM of the failure test: requests a token from the page in args[0] and exits with the end state. */
	public static void main(String[] args) throws Exception {
		GameLoginToken.requestToken(args[0]);
		System.exit(awaitEnd());
	}

	@Test(timeout = 60000)
	public void tokenPassedToGsJavaApiIsTheResult() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] page = ("<html><body><script>window.onload = function() {"
						+ " setTimeout(function() { GsJavaAPI('tok-123'); }, 100); };</script></body></html>")
						.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				ex.sendResponseHeaders(200, page.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(page);
				}
			}
		});
		server.start();
		try {
			GameLoginToken.requestToken("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
			assertEquals(ActionManager.ActionStatusSucced, awaitEnd());
			assertArrayEquals(new Object[] { "tok-123" }, GameLoginToken.getResult());
		} finally {
			server.stop(0);
		}
	}

	@Test(timeout = 60000)
	public void gsJavaApiCalledWithoutArgumentsEndsWithNullResult() throws Exception {
		// A second browser cannot start in this JVM, so the page is loaded in a child like the failure test's.
		File page = tmp.newFile("index.html");
		Files.write(page.toPath(), "<html><body><script>setTimeout(function() { GsJavaAPI(); }, 100);</script></body></html>"
				.getBytes(StandardCharsets.UTF_8));
		String out = child(page.toURI().toString(), null, ActionManager.ActionStatusSucced);
		assertTrue(out, out.contains("ret:null"));
	}

	@Test(timeout = 60000)
	public void browserThatCannotBeCreatedFails() throws Exception {
		// WebKit libraries that do not load stand first on the library path: SWT finds no browser engine.
		File libs = tmp.newFolder();
		for (String lib : new String[] { "libwebkit2gtk-4.1.so.0", "libwebkit2gtk-4.0.so.37", "libwebkitgtk-6.0.so.4" }) {
			Files.write(new File(libs, lib).toPath(), "not a library".getBytes(StandardCharsets.UTF_8));
		}
		child("about:blank", libs, ActionManager.ActionStatusFail);
	}

	/** Runs main on the URL in a child JVM (with libs first on its library path, if given) and returns its output once it ends with the status. */
	private String child(String url, File libs, int status) throws Exception {
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), GameLoginTokenTest.class.getName(), url);
		if (libs != null) child.environment().put("LD_LIBRARY_PATH", libs.getPath());
		File log = tmp.newFile();
		Process p = child.redirectErrorStream(true).redirectOutput(log).start();
		try {
			boolean ended = p.waitFor(30, TimeUnit.SECONDS);
			String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			assertTrue("the request never ended: " + out, ended);
			assertEquals(out, status, p.exitValue());
			return out;
		} finally {
			p.destroyForcibly();
		}
	}
}
