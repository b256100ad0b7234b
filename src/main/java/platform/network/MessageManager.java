package platform.network;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The client of the game server's gateway socket: handshake, server lists, login check (2011) and orders
 * (3000, 3001). Every call returns at once; the answer comes to its MessageCallback on the socket's reader
 * thread.
 * <p>
 * Frames, all ints big-endian:
 * <ul>
 * <li>request: [int id][int length][body], body = the arguments as a UTF-8 JSON array</li>
 * <li>reply: [int id][int status][int length][body], body = UTF-8 text; 200 is success</li>
 * </ul>
 * A reply answers the oldest request of the same id still waiting. A request unanswered after TIMEOUT_MS, or
 * cut off by a lost connection, is answered -20. The handshake (HANDSHAKE, arguments [appid, agent, channel,
 * native agent, native channel]) may be refused with -21 (client version).
 * The replies to SERVER_LIST and SERVER_PAGE_LIST are JSON objects {key: [entries]} kept for getServerList and
 * getServerPageLsit.
 */
public class MessageManager {
	static final String TAG = "SdkInvoker";
	public static final int HANDSHAKE = 1000, SERVER_LIST = 2000, SERVER_PAGE_LIST = 2001;
	public static final int OK = 200, NO_ANSWER = -20;
	public static int TIMEOUT_MS = 10000, CONNECT_TIMEOUT_MS = 10000;

	private static MessageManager instance;

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "MessageManager-timer");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<Integer, LinkedList<MessageCallback>> waiting = new HashMap<Integer, LinkedList<MessageCallback>>();
	private final Map<String, Object[]> serverList = new HashMap<String, Object[]>();
	private final Map<String, Object[]> serverPageList = new HashMap<String, Object[]>();
	private Object[] socketParams;
	private Socket socket;
	private DataOutputStream out;

	private MessageManager() {
	}

	public static synchronized MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	public static synchronized MessageManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Connects to the gateway and shakes hands. params: [host, port, appid, agent, channel, native agent, native
	 * channel]; the host and port settings of GlobalConfig, when set, take the place of params' own.
	 */
	public void initializeSocket(Context context, Object[] params, final MessageCallback callback) {
		synchronized (this) {
			socketParams = params;
		}
		connect(params, callback);
	}

	/** Drops the connection and makes it again with the last initializeSocket's parameters. */
	public void restatSocket() {
		Object[] params;
		synchronized (this) {
			params = socketParams;
		}
		if (params == null) {
			Log.i(TAG, "restatSocket: socket never initialised");
			return;
		}
		connect(params, null);
	}

	private void connect(final Object[] params, final MessageCallback callback) {
		close();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String host = GlobalConfig.socketHost != null ? GlobalConfig.socketHost : String.valueOf(params[0]);
				int port = GlobalConfig.socketPort;
				Socket s = new Socket();
				try {
					if (port <= 0) {
						port = Integer.parseInt(String.valueOf(params[1]).trim());
					}
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
					final DataInputStream in = new DataInputStream(s.getInputStream());
					synchronized (MessageManager.this) {
						socket = s;
						out = new DataOutputStream(s.getOutputStream());
					}
					Log.i(TAG, "socket connected " + host + ":" + port);
					Object[] hello = new Object[params.length - 2];
					System.arraycopy(params, 2, hello, 0, hello.length);
					waitMessage(HANDSHAKE, hello, callback);
					readLoop(s, in);
				} catch (Exception e) {
					Log.i(TAG, "socket failed " + host + ":" + port + " " + e);
					closeSocket(s);
					if (callback != null) {
						callback.operate(HANDSHAKE, NO_ANSWER, null);
					}
				}
			}
		}, "MessageManager-reader");
		t.setDaemon(true);
		t.start();
	}

	private void readLoop(Socket s, DataInputStream in) {
		try {
			while (true) {
				int id = in.readInt();
				int status = in.readInt();
				int length = in.readInt();
				if (length < 0) {
					throw new IOException("bad length " + length);
				}
				byte[] body = new byte[length];
				in.readFully(body);
				String text = new String(body, StandardCharsets.UTF_8);
				if (status == OK && (id == SERVER_LIST || id == SERVER_PAGE_LIST)) {
					keepList(id == SERVER_LIST ? serverList : serverPageList, text);
				}
				MessageCallback cb = take(id);
				if (cb != null) {
					cb.operate(id, status, text);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "socket closed: " + e);
		}
		synchronized (this) {
			if (socket != s) {
				closeSocket(s);
				return;
			}
		}
		close();
	}

	private void keepList(Map<String, Object[]> list, String text) {
		try {
			JSONObject obj = new JSONObject(text);
			synchronized (this) {
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONArray arr = obj.optJSONArray(key);
					if (arr == null) {
						continue;
					}
					Object[] entries = new Object[arr.length()];
					for (int i = 0; i < entries.length; i++) {
						entries[i] = arr.optString(i);
					}
					list.put(key, entries);
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "server list not understood: " + e);
		}
	}

	private synchronized MessageCallback take(int id) {
		LinkedList<MessageCallback> q = waiting.get(id);
		return q == null || q.isEmpty() ? null : q.removeFirst();
	}

	/** Sends request id with args; the reply (or -20) goes to callback, which may be null. */
	public void waitMessage(final int id, Object[] args, MessageCallback callback) {
		final MessageCallback cb = callback != null ? callback : new MessageCallback() {
			@Override
			public void operate(int did, int state, Object value) {
			}
		};
		JSONArray body = new JSONArray();
		if (args != null) {
			for (Object a : args) {
				body.put(a == null ? JSONObject.NULL : String.valueOf(a));
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		boolean sent = false;
		synchronized (this) {
			if (out != null) {
				LinkedList<MessageCallback> q = waiting.get(id);
				if (q == null) {
					q = new LinkedList<MessageCallback>();
					waiting.put(id, q);
				}
				q.addLast(cb);
				try {
					out.writeInt(id);
					out.writeInt(bytes.length);
					out.write(bytes);
					out.flush();
					sent = true;
				} catch (IOException e) {
					q.remove(cb);
					Log.i(TAG, "send " + id + " failed: " + e);
				}
			}
		}
		if (!sent) {
			cb.operate(id, NO_ANSWER, null);
			return;
		}
		timer.schedule(new Runnable() {
			@Override
			public void run() {
				boolean expired;
				synchronized (MessageManager.this) {
					LinkedList<MessageCallback> q = waiting.get(id);
					expired = q != null && q.remove(cb);
				}
				if (expired) {
					cb.operate(id, NO_ANSWER, null);
				}
			}
		}, TIMEOUT_MS, TimeUnit.MILLISECONDS);
	}

	/** The entries under key of the last server list, or null. */
	public synchronized Object[] getServerList(String key) {
		return serverList.get(key);
	}

	/** The entries under key of the last server page list, or null. */
	public synchronized Object[] getServerPageLsit(String key) {
		return serverPageList.get(key);
	}

	/** Closes the connection; requests still waiting are answered -20. */
	public void stop() {
		close();
	}

	private void close() {
		List<Object[]> cut = new ArrayList<Object[]>();
		synchronized (this) {
			closeSocket(socket);
			socket = null;
			out = null;
			for (Map.Entry<Integer, LinkedList<MessageCallback>> e : waiting.entrySet()) {
				for (MessageCallback cb : e.getValue()) {
					cut.add(new Object[] { e.getKey(), cb });
				}
			}
			waiting.clear();
		}
		for (Object[] c : cut) {
			((MessageCallback) c[1]).operate((Integer) c[0], NO_ANSWER, null);
		}
	}

	private static void closeSocket(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}
}
