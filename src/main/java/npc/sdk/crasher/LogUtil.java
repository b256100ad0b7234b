package npc.sdk.crasher;

/**
 * Logging of the crash reporter, written through the account SDK's LogUtil. Info lines are written only in
 * debug mode (the debug flag given to CrashReporterApi.init or ListenCrash); errors are always written.
 */
public class LogUtil {
	private static final String TAG = "CrashReporter";
	private static volatile boolean debug = false;

	public static void setDebug(boolean on) {
		debug = on;
	}

	public static void Log(String msg) {
		Info(TAG, msg);
	}

	public static void Info(String tag, String msg) {
		if (debug) {
			com.zenravio.sdk.utils.LogUtil.info(tag, msg);
		}
	}

	public static void Err(String tag, String msg) {
		com.zenravio.sdk.utils.LogUtil.error(tag, msg);
	}
}
