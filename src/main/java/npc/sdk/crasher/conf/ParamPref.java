package npc.sdk.crasher.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored settings of the crash reporter. The collector's register reply sets the timeout and the
 * sampling values.
 */
public class ParamPref {
	private static final String FILE = "npc_crash_param";
	private static final String UPLOAD_TYPE = "upload_type";
	private static final String TIMEOUT = "timeout";
	private static final String LOG_COMMAND = "log_command";
	private static final String DEVICE_CODE = "device_code";

	/** Upload type 0: send at once; 1: store, for the cache uploader to send on the next start. */
	private static final int DEFAULT_UPLOAD_TYPE = 0;
	private static final int DEFAULT_TIMEOUT = 30000;
	/** Dump of the system log; CrashUtil.fecthLog skips the first two lines of its output. */
	private static final String DEFAULT_LOG_COMMAND = "logcat -d -v time -t 500";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static int getUploadType(Context context) {
		return sp(context).getInt(UPLOAD_TYPE, DEFAULT_UPLOAD_TYPE);
	}

	/** Timeout of the collector's requests, in milliseconds. */
	public static int getTimeout(Context context) {
		return sp(context).getInt(TIMEOUT, DEFAULT_TIMEOUT);
	}

	/** The command line whose output is sent as the system log. */
	public static String getLogCommand(Context context) {
		return sp(context).getString(LOG_COMMAND, DEFAULT_LOG_COMMAND);
	}

	/** The saved unique device code, or "" before one is computed. */
	public static String getDeviceCode(Context context) {
		return sp(context).getString(DEVICE_CODE, "");
	}

	public static void setDeviceCode(Context context, String code) {
		sp(context).edit().putString(DEVICE_CODE, code).apply();
	}

	public static void setTimeout(Context context, int ms) {
		sp(context).edit().putInt(TIMEOUT, ms).apply();
	}

	public static void setPortion(Context context, int portion) {
		sp(context).edit().putInt("portion", portion).apply();
	}

	public static void setRecordCount(Context context, int count) {
		sp(context).edit().putInt("record_count", count).apply();
	}

	public static void setMinCount(Context context, int count) {
		sp(context).edit().putInt("min_count", count).apply();
	}

	public static void setExpClear(Context context, int days) {
		sp(context).edit().putInt("exp_clear", days).apply();
	}

	public static void setTagLevel(Context context, String lv, String tag) {
		sp(context).edit().putString("tag", tag).putString("level", lv).apply();
	}
}
