/*
 * Starts two script games against servers on loopback and compares, line by line, what the scripts
 * printed with the time stamps removed. One server speaks HTTP/1.0 and answers each path in a
 * fixed way. The other reads framed binary messages and answers each message with the next id.
 * serve keeps the listening socket in a field that the @After method closes, which ends the accept
 * thread. play builds the config globals and hands the game to JobGame.playUntil.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import common.Record;
import common.ScriptObj;
import host.HostGl;
import host.JobGame;
import host.MinimalGame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J13 (HTTP) and J14 (game-server messages) run as games from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class NetJobsTest {
  /**
   * Holds the one listening socket of a test, so close() can shut it down even when an assertion
   * fails.
   */
  private ServerSocket server;

  @After
  public void close() throws IOException {
    if (server != null) server.close();
  }

  /**
   * Installs the minimal game with the given files over it, starts it from the launcher's start and
   * lets it run until it has printed the given line (at most 30 s), then stops it. Returns what the
   * game's scripts printed, without the time stamps.
   */
  static List<String> play(Map<String, byte[]> files, String last) throws IOException {
    // Wrapping the text as "] text\n" matches only a whole printed line after its time stamp, not
    // the same words inside a longer line.
    return lines(JobGame.playUntil(files, "] " + last + "\n", 30000, 0, null));
  }

  /** What the game's scripts printed, without the time stamps. */
  static List<String> lines(String out) {
    List<String> lines = new ArrayList<>();
    for (String line : out.split("\n"))
      if (line.matches("\\[\\d\\d:\\d\\d:\\d\\d\\] .*")) lines.add(line.substring(11));
    return lines;
  }

  /** config.cs with the given globals (name, text or int) added. */
  static byte[] config(Object... globals) {
    StringBuilder lines = new StringBuilder();
    // Arguments come in name/value pairs. A String value becomes a str step and anything else an
    // int step, so ("GamePort", 5000) adds "str \"GamePort\" / int 1 / int 5000 / put global".
    for (int i = 0; i < globals.length; i += 2) {
      Object v = globals[i + 1];
      lines.append("  str \"" + globals[i] + "\"\n  int 1\n  "
          + (v instanceof String ? "str \"" + v + "\"" : "int " + v) + "\n  put global\n");
    }
    return MinimalGame.config(lines.toString());
  }

  /** Runs a server on loopback: each accepted socket is handed to the handler on its own thread. */
  interface Handler {
    void handle(Socket s) throws Exception;
  }

  int serve(Handler handler) throws IOException {
    // Port 0 lets the system choose a free port, the backlog is 8, and binding to loopback keeps
    // the server local; the chosen port is returned for the game's config.
    server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          // Each connection gets its own thread, so a handler that loops until its peer closes, as
          // answerMessages does, does not block the next accept.
          new Thread(() -> {
            try (Socket c = s) {
              handler.handle(c);
            } catch (Exception ignored) {
            }
          }).start();
        } catch (IOException e) {
          // accept throws once close() has closed the socket, which is how this loop ends.
          return;
        }
      }
    });
    // A daemon thread does not keep the JVM alive if the socket is never closed.
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  // ---- J13: a small HTTP/1.0 server that answers each path as the game's script expects

  final List<String> seen = new CopyOnWriteArrayList<>();

  void answerHttp(Socket s) throws Exception {
    DataInputStream in = new DataInputStream(s.getInputStream());
    // The request line is method, target and version; request[1] is the target with its query.
    String[] request = readLine(in).split(" ");
    int length = 0;
    for (String h; !(h = readLine(in)).isEmpty(); )
      if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
    byte[] body = new byte[length];
    in.readFully(body);
    String path = request[1].replaceAll("\\?.*", "");
    String query = request[1].contains("?") ? request[1].replaceAll(".*\\?", "") : "";
    // The target is recorded before the reply is built, so a /seen request lists itself last, as
    // in the "...,/seen?v=1" line that httpJob expects.
    seen.add(request[1]);
    OutputStream out = s.getOutputStream();
    byte[] reply;
    switch (path) {
      case "/text": reply = ("hello " + query).getBytes(StandardCharsets.UTF_8); break;
      case "/echo": reply = (request[0] + " " + query + " " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8); break;
      case "/json": reply = "{\"n\":3,\"name\":\"abc\"}".getBytes(StandardCharsets.UTF_8); break;
      // The second entry's name leads out of the folder it would be unpacked into; the script
      // reports whether it landed there ("escaped false").
      case "/zip": reply = zip("pack/a.txt", "inside", "../escape.txt", "outside"); break;
      case "/seen": reply = String.join(",", seen).getBytes(StandardCharsets.UTF_8); break;
      case "/nolength": // HTTP/1.0 lets the close end the body
        out.write("HTTP/1.0 200 OK\r\n\r\nbody".getBytes(StandardCharsets.UTF_8));
        return;
      case "/short": // announces 100 bytes, sends 10 and closes
        out.write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes(StandardCharsets.UTF_8));
        return;
      default:
        out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 2\r\n\r\nno".getBytes(StandardCharsets.UTF_8));
        return;
    }
    // Every normal reply announces its exact length; the paths handled above return early with
    // their own raw replies.
    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    out.write(reply);
  }

  static String readLine(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    // Reads byte by byte up to '\n' and drops '\r'. At end of stream it returns what it has, so an
    // empty result also ends the header loop.
    for (int c; (c = in.read()) != '\n' && c >= 0; )
      if (c != '\r') line.write(c);
    return line.toString("UTF-8");
  }

  static byte[] zip(String... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Arguments are name/content pairs, each stored as one entry with UTF-8 content.
      for (int i = 0; i < entries.length; i += 2) {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  // ---- J14: a game server answering message n with n + 1: the fields plus "pong"

  static void answerMessages(Socket s) throws Exception {
    DataInputStream in = new DataInputStream(s.getInputStream());
    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    while (true) {
      // Each frame is an int id, an int payload length and the payload. The loop ends only when a
      // read fails on a closed stream, and serve swallows that exception.
      int id = in.readInt();
      byte[] payload = new byte[in.readInt()];
      in.readFully(payload);
      if (id == 0) continue; // heartbeat
      ByteArrayOutputStream record = new ByteArrayOutputStream();
      // An empty payload gets an empty record back, which is what the "empty reply" line checks.
      if (payload.length > 0) {
        ScriptObj fields = new ScriptObj();
        Record.readObj(fields, new DataInputStream(new ByteArrayInputStream(payload)));
        fields.getAry().append(new ScriptObj("pong"));
        Record.writeObj(fields, new DataOutputStream(record));
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream b = new DataOutputStream(body);
      // The reply body always begins with an int: the unpacked size for id 9, otherwise 0 to mark
      // it as not packed.
      if (id == 9) { // packed: the unpacked size, then the gzipped record
        b.writeInt(record.size());
        // b writes straight into body, so the size comes before the gzip bytes. Closing the gzip
        // stream writes its trailer before body.size() is read.
        try (GZIPOutputStream gz = new GZIPOutputStream(body)) {
          record.writeTo(gz);
        }
      } else {
        b.writeInt(0);
        record.writeTo(body);
      }
      // Answers message n with n + 1.
      out.writeInt(id + 1);
      out.writeInt(body.size());
      body.writeTo(out);
      out.flush();
    }
  }

  @Test(timeout = 60000)
  public void tcpJob() throws Exception {
    int closed;
    // Takes a free port and closes it at once, so that nothing listens there and the script's
    // connect is refused ("refused jsnull sent false").
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = s.getLocalPort();
    }
    int port = serve(NetJobsTest::answerMessages);
    Map<String, byte[]> files = new HashMap<>();
    files.put("config.cs", config("GameHost", "127.0.0.1", "GamePort", port, "ClosedPort", closed));
    files.put("start.cs", JobGame.listing("games/tcp/start.cs"));
    assertEquals(String.join("\n", "nothing yet []", "sent true", "reply [1,6,ping,7,pong]",
        "packed reply [1,10,big,pong]", "empty reply [1,4]", "closed [] sent true", "refused jsnull sent false",
        "J14 done"), String.join("\n", play(files, "J14 done")));
  }

  @Test(timeout = 60000)
  public void httpJob() throws Exception {
    int port = serve(this::answerHttp);
    Map<String, byte[]> files = new HashMap<>();
    files.put("config.cs", config("Server", "http://127.0.0.1:" + port));
    files.put("start.cs", JobGame.listing("games/http/start.cs"));
    assertEquals(String.join("\n", "state after open -3", "GET state 0 text hello a=1&b=two progress 15/15",
        "POST POST  name=joe", "POST file POST id=7 file body",
        "POST no file [POST id=8 ]", "JSON n=3 name=abc",
        "unzip true true escaped false saved true true",
        "seen /text?a=1&b=two,/echo,/echo?id=7,/echo?id=8,/json?v=1,/zip?v=1,/ping?from=game,/seen?v=1",
        "404 state -1 text jsnull", "short state -1", "no length state 0", "downloadList [j13a.ae,j13b.ce]", "J13 done"),
        String.join("\n", play(files, "J13 done")));
  }
}
