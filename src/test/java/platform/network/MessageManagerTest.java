/*
 * Tests the gateway client MessageManager against a loopback gateway thread. Each request is a
 * 4-byte id, a 4-byte length and a body; each answer is the id, a status int and a length-prefixed
 * body. The callback puts every state it gets into states, which the tests poll with a time limit.
 */
package platform.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway client against a small gateway on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
	/**
	 * Bounded at 10, more than these tests produce; add throws if it fills.
	 */
	final BlockingQueue<Integer> states = new ArrayBlockingQueue<Integer>(10);
	final MessageCallback cb = new MessageCallback() {
		@Override
		public void operate(int did, int state, Object value) {
			states.add(state);
		}
	};

	@Test(timeout = 20000)
	public void handshakeServerListAndUnansweredRequest() throws Exception {
		final ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread server = new Thread(new Runnable() {
			@Override
			public void run() {
				try (Socket s = gateway.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					while (true) {
						int id = in.readInt();
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						// Requests with id 3000 are read but dropped, which the client has to turn
						// into NO_ANSWER after its timeout.
						if (id == 3000) {
							continue; // never answered
						}
						// Id 2000 gets a JSON map from zone to server names and every other id
						// gets "ok", both with status 200.
						byte[] reply = (id == 2000 ? "{\"zone1\":[\"s1\",\"s2\"]}" : "ok").getBytes(StandardCharsets.UTF_8);
						out.writeInt(id);
						out.writeInt(200);
						out.writeInt(reply.length);
						out.write(reply);
						out.flush();
					}
				} catch (Exception e) {
					// connection closed by the client
				}
			}
		});
		server.start();
		GlobalConfig.init();
		int timeout = MessageManager.TIMEOUT_MS;
		// TIMEOUT_MS is static: shortened to 300 ms so the unanswered request fails quickly, and
		// restored in finally for other tests.
		MessageManager.TIMEOUT_MS = 300;
		MessageManager mm = MessageManager.getInstance(null);
		try {
			mm.initializeSocket(null, new Object[] { "127.0.0.1", "" + gateway.getLocalPort(), "1", "20", "2", "20", "2" }, cb);
			// 200 is the status of the handshake answer.
			assertEquals(200, (int) states.poll(10, TimeUnit.SECONDS));

			mm.waitMessage(2000, new Object[] { "zone1" }, cb);
			assertEquals(200, (int) states.poll(10, TimeUnit.SECONDS));
			assertArrayEquals(new Object[] { "s1", "s2" }, mm.getServerList("zone1"));

			mm.waitMessage(3000, new Object[] { "order" }, cb);
			assertEquals(MessageManager.NO_ANSWER, (int) states.poll(10, TimeUnit.SECONDS));
		} finally {
			mm.stop();
			gateway.close();
			MessageManager.TIMEOUT_MS = timeout;
		}
	}

	@Test(timeout = 20000)
	public void aPortThatIsNotANumberIsAnsweredNoAnswer() throws Exception {
		GlobalConfig.init();
		MessageManager mm = MessageManager.getInstance(null);
		try {
			// The port field "gate" is not a number, which is answered with NO_ANSWER within 5 s
			// rather than an exception.
			mm.initializeSocket(null, new Object[] { "127.0.0.1", "gate", "1", "20", "2", "20", "2" }, cb);
			assertEquals(Integer.valueOf(MessageManager.NO_ANSWER), states.poll(5, TimeUnit.SECONDS));
		} finally {
			mm.stop();
		}
	}
}
