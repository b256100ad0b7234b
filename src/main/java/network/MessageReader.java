package network;

import common.Record;
import common.ScriptObj;

import core.ObjVector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Decodes the body of the last received message, which GsManager copies into {@link #data}.
 */
public final class MessageReader {
	public static final int CAPACITY = 256 * 1024;

	public int messageId;
	public byte[] data = new byte[CAPACITY];
	public Input input = new Input(data);
	public DataInputStream stream = new DataInputStream(input);

	public static ScriptObj obtainObj() {
		return new ScriptObj();
	}

	/**
	 * Reads the body's value and appends it to result's array: an array body gives one entry per
	 * element, any other value one entry.
	 */
	public void readInto(ScriptObj result) throws Exception {
		ObjVector out = result.getAry();
		if (input.available() <= 0)
			return;
		ScriptObj value = obtainObj();
		Record.readObj(value, stream);
		if (value.type == 5) {
			ObjVector items = value.getAry();
			for (int i = 0; i < items.size(); i++)
				out.append(items.get(i));
		} else {
			out.append(value);
		}
	}

	/** A byte stream over {@link #data} whose length is set per message. */
	public static final class Input extends ByteArrayInputStream {
		public Input(byte[] buf) {
			super(buf, 0, 0);
		}

		public void setLength(int length) {
			pos = 0;
			mark = 0;
			count = length;
		}
	}
}
