package npc.sdk.crasher;

import android.util.Base64;

import com.zenravio.sdk.caui.Http_CA;

import java.net.URLEncoder;

/**
 * HTTP posts to the crash collector, made by the account SDK's Http_CA. Failures are logged
 * and give "" so that callers keep the record for a later try.
 */
public class HttpHandler {
	private static final String TAG = "HttpHandler";

	/**
	 * POSTs the body (already form-encoded) and returns the reply, or "" on any failure or a
	 * status other than 200.
	 */
	public static String urlPost(String url, String body, int timeoutMs) {
		String reply = Http_CA.tryHttpRequestList(new String[] { url }, "", body, timeoutMs);
		if (reply == null) {
			LogUtil.Err(TAG, url + " failed");
			return "";
		}
		return reply;
	}

	/**
	 * Sends one JSON report of the given type (register, sdkcatch) to url?type=..., encoded like
	 * the crash log batches: Base64, then URL-encoded.
	 */
	public static String report(String url, String json, String type, int timeoutMs) {
		try {
			String target = url + (url.indexOf('?') < 0 ? "?" : "&") + "type=" + URLEncoder.encode(type, "UTF-8");
			String body = URLEncoder.encode(Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT), "UTF-8");
			return urlPost(target, body, timeoutMs);
		} catch (Exception e) {
			LogUtil.Err(TAG, "report " + type + " failed: " + e);
			return "";
		}
	}
}
