package npc.sdk.crasher.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	/** The full stack trace, causes included, as printStackTrace writes it. */
	public static String descStackTrace(Throwable ex) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		ex.printStackTrace(writer);
		writer.flush();
		return out.toString();
	}
}
