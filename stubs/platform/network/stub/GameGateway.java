/*
 * Stand-in for the maker's game server gateway (platform.network.MessageManager's peer), which can't
 * be had: a small server on loopback, started by whoever runs a job: a test (new GameGateway()) or by
 * hand (java platform.network.stub.GameGateway [port [uid,uid...]], the accounts a login check answers
 * with); point the platform.socket.host and
 * platform.socket.port settings at it.
 */
package platform.network.stub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's game server gateway on loopback, speaking MessageManager's frames. It refuses the
 * handshake (-21) of an app id in outdated, leaves any request whose first argument is "silent" unanswered,
 * answers server lists (2000, 2001) from lists, login checks (2011) from the queued logins (a null body: no
 * answer; then one token of status 1 for the uid, or one for each of childUids when it has any), and orders (3000, 3001) with an order number made from the request.
 */
public final class GameGateway implements AutoCloseable {
  public final ServerSocket server;
  /** Requests as "id [args]". */
  public final List<String> received = new CopyOnWriteArrayList<>();
  public final List<String> outdated = new CopyOnWriteArrayList<>();
  public final Map<String, String> lists = new ConcurrentHashMap<>();
  /** Replies to the next login checks: {status, body}. */
  public final ConcurrentLinkedQueue<Object[]> logins = new ConcurrentLinkedQueue<>();
  /** The accounts a login check answers with when no login is queued (none: the uid asked about). */
  public final List<String> childUids = new CopyOnWriteArrayList<>();
  private int orders;

  public GameGateway() throws IOException {
    this(0);
  }

  public GameGateway(int port) throws IOException {
    server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          Thread c = new Thread(() -> serve(s), "gateway-client");
          c.setDaemon(true);
          c.start();
        }
      } catch (IOException closed) {
        // the test is over
      }
    }, "gateway");
    t.setDaemon(true);
    t.start();
  }

  public int port() {
    return server.getLocalPort();
  }

  private void serve(Socket s) {
    try (Socket socket = s) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      while (true) {
        int id = in.readInt();
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        JSONArray args = new JSONArray(new String(body, StandardCharsets.UTF_8));
        received.add(id + " " + args);
        String first = args.optString(0);
        if ("silent".equals(first)) continue;
        int status = 200;
        String reply;
        if (id == 1000) {
          if (outdated.contains(first)) status = -21;
          reply = "hello";
        } else if (id == 2000 || id == 2001) {
          reply = lists.getOrDefault(id + first, "{}");
        } else if (id == 2011) {
          Object[] login = logins.poll();
          if (login != null && login[1] == null) continue;
          if (login != null) {
            status = (Integer) login[0];
            reply = (String) login[1];
          } else {
            JSONArray tokens = new JSONArray();
            for (String uid : childUids.isEmpty() ? List.of(args.optString(3)) : childUids)
              tokens.put(new JSONObject().put("uid", uid).put("token", "gs-" + args.optString(4)).put("status", 1));
            reply = "{\"extra\":{\"zone\":\"z1\"},\"tokens\":" + tokens + "}";
          }
        } else {
          reply = (id == 3000 ? "PO" : "TO") + "-" + first + "-" + (++orders);
        }
        byte[] r = reply.getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
          out.writeInt(id);
          out.writeInt(status);
          out.writeInt(r.length);
          out.write(r);
          out.flush();
        }
      }
    } catch (Exception e) {
      // connection closed
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  public static void main(String[] args) throws Exception {
    GameGateway gateway = new GameGateway(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    if (args.length > 1) gateway.childUids.addAll(List.of(args[1].split(",")));
    System.out.println("Game server gateway stand-in on 127.0.0.1:" + gateway.port());
    for (int shown = 0; ; Thread.sleep(100)) {
      while (shown < gateway.received.size()) System.out.println("received: " + gateway.received.get(shown++));
    }
  }
}
