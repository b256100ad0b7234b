package npc.sdk.crasher.conf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The collector's address and the device's network state.
 */
public class NetConfig {
	private static volatile String host = "";

	/** Sets the collector, e.g. "http://10.0.0.2:8080" (a host without a scheme gets http://). */
	public static void setProtocol(String h) {
		if (h == null) {
			h = "";
		}
		h = h.trim();
		if (h.length() > 0 && !h.contains("://")) {
			h = "http://" + h;
		}
		while (h.endsWith("/")) {
			h = h.substring(0, h.length() - 1);
		}
		host = h;
	}

	/** The full URL of a collector path such as "/cpi/crashlog". */
	public static String hostProtocol(String path) {
		return host + path;
	}

	public static boolean netConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** The mobile operator's name, or "" when unknown. */
	public static String getIsp(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String name = tm == null ? null : tm.getNetworkOperatorName();
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
