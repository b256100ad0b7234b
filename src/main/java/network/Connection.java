package network;

import adapter.AdaTCP;

/**
 * A message link to a game server over AdaTCP. A message goes out as [id][length][body] and
 * comes in as [id][unpacked size][body]; bodies hold values as common.Record writes them.
 */
public final class Connection {
	/** Shared room for gunzipped message bodies (used on the frame thread only). */
	public static byte[] inflateBuffer = new byte[MessageReader.CAPACITY];

	public AdaTCP tcp;
	public MessageReader reader = new MessageReader();
	public MessageWriter writer = new MessageWriter();

	/** Opens the socket on AdaTCP's own thread; both times are in milliseconds. */
	public Connection(String host, int port, int receiveTimeout, int heartbeatInterval) {
		tcp = new AdaTCP(host, port, receiveTimeout, heartbeatInterval);
	}

	public void close() {
		if (tcp != null) {
			tcp.close();
			tcp = null;
		}
	}

	/** Big-endian int at bs[off..off+3], as AdaTCP's DataInputStream reads it. */
	public static int readInt(byte[] bs, int off) {
		return ((bs[off] & 0xFF) << 24) | ((bs[off + 1] & 0xFF) << 16) | ((bs[off + 2] & 0xFF) << 8) | (bs[off + 3] & 0xFF);
	}

	public static void writeInt(byte[] bs, int off, int value) {
		bs[off] = (byte) (value >>> 24);
		bs[off + 1] = (byte) (value >>> 16);
		bs[off + 2] = (byte) (value >>> 8);
		bs[off + 3] = (byte) value;
	}
}
