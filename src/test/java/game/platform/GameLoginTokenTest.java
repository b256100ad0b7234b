package game.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The desktop login window against a login page on loopback; needs a display (CI runs under Xvfb). */
public class GameLoginTokenTest {

	@Test(timeout = 60000)
	public void tokenPassedToGsJavaApiIsTheResult() throws Exception {
		assumeTrue("no display", System.getenv("DISPLAY") != null);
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
			while (GameLoginToken.getState() == ActionManager.ActionStatusUnkown
					|| GameLoginToken.getState() == ActionManager.ActionStatusDoing) {
				Thread.sleep(50);
			}
			assertEquals(ActionManager.ActionStatusSucced, GameLoginToken.getState());
			assertArrayEquals(new Object[] { "tok-123" }, GameLoginToken.getResult());
		} finally {
			server.stop(0);
		}
	}
}
