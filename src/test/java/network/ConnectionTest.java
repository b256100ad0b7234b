/*
 * Checks the engine's TCP client against loopback servers that each run on their own thread.
 * Frames in both directions are a 4-byte id, a 4-byte length and that many bytes; the client keeps
 * each received frame in its receive queue as the id followed by the body, without the length
 * field. The first test sends a record through GsManager and reads the echoed reply back; the
 * second sends a 1 MiB body in one frame and checks it is queued whole.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.Record;
import common.ScriptObj;
import core.ObjVector;
import engine.EngineBoot;
import engine.GsManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A loopback game server: answers a message id n with id n + 1 and its fields plus "pong". */
  static Thread serve(ServerSocket server) {
    // Serves one connection and one real message, then ends; any read or write failure just ends
    // the thread, and the client-side assertions report the failure.
    Thread t = new Thread(() -> {
      try (Socket s = server.accept()) {
        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        int id;
        byte[] payload;
        // Frames with id 0 are skipped, so heartbeats the client sends before the message are
        // never answered.
        do {
          id = in.readInt();
          payload = new byte[in.readInt()];
          in.readFully(payload);
        } while (id == 0); // heartbeats
        ScriptObj fields = new ScriptObj();
        Record.readObj(fields, new DataInputStream(new ByteArrayInputStream(payload)));
        fields.getAry().append(new ScriptObj("pong"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        // The leading int 0 marks the body as unpacked; the record bytes follow, and the reply id
        // is the request id plus one, so message 5 is answered as 6.
        b.writeInt(0); // not packed
        Record.writeObj(fields, b);
        out.writeInt(id + 1);
        out.writeInt(body.size());
        body.writeTo(out);
        out.flush();
        // Blocks until the client closes or sends more, so the server side does not close the
        // connection while the test is still reading from it.
        in.read(); // hold the socket until the client closes
      } catch (Exception ignored) {
      }
    });
    t.start();
    return t;
  }

  /**
   * The 10 s timeout bounds the busy-wait on the receive queue below, which has no limit of its
   * own.
   */
  @Test(timeout = 10000)
  public void messagesGoToTheServerAndComeBack() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      serve(server);
      manager.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 5000, 60000);
      ObjVector fields = new ObjVector();
      fields.append(new ScriptObj("ping"));
      fields.append(new ScriptObj(7));
      assertTrue(manager.sendMessage(5, new ScriptObj(fields)));

      while (manager.connection.tcp.receiveQueue.isEmpty()) Thread.sleep(10);
      // [id][body]: the id, the unpacked size and the record bytes, nothing after them
      assertEquals(4 + 4 + 1 + 2 + 7 + 5 + 7, manager.connection.tcp.receiveQueue.peekFirst().length);

      ScriptObj reply = new ScriptObj();
      manager.receiveMessage(reply);
      // 6 is the answer id; ping and 7 are the echoed fields and pong the one the server appended.
      assertEquals("[1,6,ping,7,pong]", reply.toString());
      manager.closeConnection();
    }
  }

  @Test(timeout = 10000)
  public void aMessageLargerThanTheReceiveBufferArrivesWhole() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // One mebibyte, larger than the client's receive buffer, so the frame has to be assembled
      // from several reads before it is queued.
      byte[] body = new byte[1024 * 1024];
      // A non-zero last byte shows that the tail of the frame, not only its start, reached the
      // queue.
      body[body.length - 1] = 9;
      new Thread(() -> {
        try (Socket s = server.accept()) {
          DataOutputStream out = new DataOutputStream(s.getOutputStream());
          out.writeInt(6);
          out.writeInt(body.length);
          out.write(body);
          out.flush();
          s.getInputStream().read(); // hold the socket until the client closes
        } catch (Exception ignored) {
        }
      }).start();
      manager.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), 5000, 60000);

      while (manager.connection.tcp.receiveQueue.isEmpty()) Thread.sleep(10);
      byte[] packet = manager.connection.tcp.receiveQueue.peekFirst();
      // 4 bytes of id plus the body: the length field is not kept in the queued packet.
      assertEquals(4 + body.length, packet.length);
      assertEquals(6, Connection.readInt(packet, 0));
      assertEquals(9, packet[packet.length - 1]);
      manager.closeConnection();
    }
  }
}
