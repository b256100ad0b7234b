package npc.sdk.crasher;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP posts to the crash collector. Failures are logged and give "" so that callers keep the
 * record for a later try.
 */
public class HttpHandler {
	private static final String TAG = "HttpHandler";

	/**
	 * POSTs the body (already form-encoded) and returns the reply, or "" on any failure or a
	 * status other than 200.
	 */
	public static String urlPost(String url, String body, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = body.getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.Err(TAG, url + " answered " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.Err(TAG, url + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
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
