/*
 * Checks that an HTTP POST made through GsManager follows the JVM-wide ProxySelector. A loopback
 * HttpServer acts as the proxy and answers every request with a fixed JSON body, while the target
 * URL points at a closed port, so only a reply through the proxy can succeed. The handler records
 * the request URI and Content-Type for the assertions, and the reply is parsed back with
 * Toolkit.parseJSON.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import common.ScriptObj;
import common.Toolkit;
import engine.EngineBoot;
import engine.GsManager;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdaHTTPTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Captured when the test object is made, before the test swaps it, so tearDown can put the
   * process default back for later tests.
   */
  final ProxySelector systemSelector = ProxySelector.getDefault();
  HttpServer proxy;

  @After
  public void tearDown() {
    ProxySelector.setDefault(systemSelector);
    if (proxy != null) proxy.stop(0);
    AdaTask.stop();
  }

  @Test(timeout = 20000)
  public void postGoesThroughTheProxyAndTheJsonComesBack() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    String[] seen = new String[2];
    proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    proxy.createContext("/", exchange -> {
      // A request sent through an HTTP proxy carries the absolute URL as its request URI, which is
      // why seen[0] is compared with the whole url.
      seen[0] = exchange.getRequestURI().toString();
      seen[1] = exchange.getRequestHeaders().getFirst("Content-Type");
      byte[] body = "{\"ok\":true,\"n\":3}".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    proxy.start();
    final Proxy viaLoopback = new Proxy(Proxy.Type.HTTP, proxy.getAddress());
    ProxySelector.setDefault(new ProxySelector() {
      public List<Proxy> select(URI uri) {
        return Collections.singletonList(viaLoopback);
      }

      public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
    });
    int closedPort;
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = s.getLocalPort(); // nothing listens here once closed: only the proxy answers
    }
    String url = "http://127.0.0.1:" + closedPort + "/api";

    AdaTask.start();
    manager.openHttp(url);
    manager.setRequestFlag("a=1", true);
    while (manager.getHttpState() < AdaHTTP.State_Fail) Thread.sleep(10);

    // The wait loop exits once the state reaches State_Fail or above, so State_Success must lie in
    // that range; if neither is reached, the 20-second timeout ends the test.
    assertEquals(AdaHTTP.State_Success, manager.getHttpState());
    assertEquals(url, seen[0]);
    assertEquals("multipart/form-data", seen[1]);
    ScriptObj json = Toolkit.parseJSON(manager.getHttpContent());
    assertEquals(3, ((ScriptObj) json.getMap().get(new ScriptObj("n"))).getNum());
    assertTrue(((ScriptObj) json.getMap().get(new ScriptObj("ok"))).getBol());
  }
}
