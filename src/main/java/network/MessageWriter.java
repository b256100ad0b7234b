package network;

import common.Record;
import common.ScriptObj;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes the body of an outgoing message; GsManager adds the header and hands it to AdaTCP.
 */
public final class MessageWriter {
	public int messageId;
	public Output output = new Output();
	public DataOutputStream stream = new DataOutputStream(output);

	public void write(ScriptObj obj) throws IOException {
		Record.writeObj(obj, stream);
		stream.flush();
	}

	/** A growing byte buffer whose storage can be read without a copy. */
	public static final class Output extends ByteArrayOutputStream {
		public Output() {
			super(4096);
		}

		public byte[] getBuffer() {
			return buf;
		}
	}
}
