package npc.sdk.crasher.conf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenravio.sdk.utils.HardwareState;

/**
 * The collector's address and the device's network state.
 */
public class NetConfig {
	private static volatile String host = "";

	/** Sets the collector, e.g. "http://127.0.0.1:8080" (a host without a scheme gets http://). */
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
		return !"none".equals(HardwareState.getNetwrokState(context));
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
